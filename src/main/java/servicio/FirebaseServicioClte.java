/*
 * Runs in the background on the passenger side of a taxi-request flow built on Firebase Realtime
 * Database and fused location. onStartCommand connects the location client, watches the company
 * configuration for a newer required app version, tracks the connection state and loads the
 * passenger profile once. Static entry points post a request under solicitudes/<empresa>, offer it
 * to recently active drivers nearby under servPersonal, and follow its estado through acceptance
 * (2) and the later states 3 to 7, then stream the assigned driver's ultimaPosicion to the home
 * screen. The entry points share static fields (keyPush, mDatabase, the listeners, main, empresa),
 * so they need onStartCommand to have run first, and limpiar or cancelarSolicitud detach what
 * enviarSolicitud or restaurarSolicitud attached.
 */
package servicio;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.pelnevex.apolo_taxi.HomePrincipalCliente;
import com.pelnevex.apolo_taxi.HomePrincipalTaxista;
import com.pelnevex.apolo_taxi.R;

import control.CompararVersion;
import control.EstadoConexion;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import modelo.Cliente;
import modelo.Configuracion;
import modelo.PerfilCliente;
import modelo.PosicionActual;
import modelo.RegistroTaxista;
import modelo.RespuestaSolicitud;
import modelo.Solicitud;
import modelo.SolicitudEnvia;
import modelo.Tarifario;
import modelo.Taxista;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields are static so the static request methods can reach the running service through main
 * and share one active request; each onCreate or onStartCommand overwrites main with the newest
 * instance.
 */
public class FirebaseServicioClte extends Service {

    // FLAG para cerrar el hilo
    private boolean correr = true;

    //Notificaciones
    private boolean salirAutomatica;
    private String[] socketUSusario;
    /**
     * Push key of the active request under solicitudes/<empresa>; null means no request is active,
     * which makes the driver-position listeners ignore updates and lets posicionDeTaxistas feed
     * nearby drivers to the map again.
     */
    private static String keyPush;
    private static String keyPersonal;

    //Mensajes
    private static CharSequence notiTitulo;
    private static CharSequence notiContenido;
    /**
     * Loaded from resources on every start; mostrarNotificacion uses it as the ticker text.
     */
    private static CharSequence notiTemp;

    //Thread
    private Thread hilo;
    /**
     * Body of the thread that estadoConexion starts when it is passed false and no thread is
     * alive.
     */
    private Running running;

    //Pantalla activa
    private static boolean screenOn;
    /**
     * Filled and used by isScreenOn on API 20 and above, where each display's state is read.
     */
    private DisplayManager dm; //Solo api 17
    /**
     * Filled and used by isScreenOn below API 20, where PowerManager.isScreenOn decides.
     */
    private static PowerManager pm;

    //Location service
    private static float[] resultado;
    /**
     * Distance from the pickup point to one driver, in kilometres rounded to one decimal, compared
     * against configuracion.getKm().
     */
    private static float floatCerca;
    /**
     * Counts callbacks of the nearby-driver query in enviarSolicitud; it is reset to 0 per
     * request, and only the first callback offers the request to drivers.
     */
    private static int contCerca;
    /**
     * Used as the Context by every static helper (assets, notification, system services), so those
     * helpers need the service to have been created first.
     */
    protected static FirebaseServicioClte main; //Se llena con el main
    private static FirebaseUser firebaseUser;
    private static FirebaseAuth mAuth;
    /**
     * solicitudes/<empresa> while a request is active; null after limpiar or cancelarSolicitud.
     */
    private static DatabaseReference mDatabase;
    /**
     * Node of the assigned driver under ultimaPosicion/<driver empresa>/<driver id>, listened to
     * for live position.
     */
    private static DatabaseReference mDatabasePosicion;
    /**
     * ultimaPosicion/<empresa>, the base of the three-minute nearby-driver query in
     * enviarSolicitud.
     */
    private static DatabaseReference mDatabaseUltimaPosicion;
    private static DatabaseReference mDatabaseRegistro;
    /**
     * respuesta/<empresa>, queried by id_solicitud to find which driver took the request.
     */
    private static DatabaseReference mDatabaseRespuesta;
    private static SimpleDateFormat fechaFormato;
    private static HashMap<String, Object> actualizarValor;
    private static String androidID;
    /**
     * Listener on the active request's node; kept so limpiar and cancelarSolicitud can remove it.
     */
    private static ValueEventListener ValueEventListenerSolicitud;
    /**
     * Listener on the assigned driver's position node; removed in limpiar.
     */
    private static ValueEventListener ValueEventListenerposicion;
    private static ValueEventListener ValueEventListenerRepuesta;
    /**
     * Listener feeding nearby drivers to the map; limpiarTaxistas removes it and sets it to null.
     */
    private static ValueEventListener valueEventListenerTaxistas;
    private static Query posicionQuery1;
    private static Query posicionQuery2;
    private static Query qposicion;
    private static Query queryCerca;
    private static Date fecha;
    private static Calendar calendario;
    /**
     * Cutoff three minutes before the latest enviarSolicitud or posicionDeTaxistas call; both
     * methods overwrite this shared field.
     */
    private static Calendar tiempoActual;
    /**
     * Latest device position, written by the fused-location listener and by permisoLocation; stays
     * null until a fix arrives.
     */
    private static LatLng latLngActual;
    private LatLng latLng;
    /**
     * Company resource string with ".com" stripped, used as a path segment in nearly every
     * database reference.
     */
    private static String empresa;
    /**
     * Latest decoded snapshot of the active request; when decoding throws, it keeps the previous
     * value.
     */
    private static Solicitud solicitudActualizado;
    protected Location mLastLocation;
    private LocationRequest mLocationRequest;
    /**
     * 10 * 1000 ms, so the fused provider aims for one update every 10 s.
     */
    private long UPDATE_INTERVAL = 10 * 1000;  /* 10 segundos */
    /**
     * Updates from other apps' requests may arrive as often as every 2000 ms.
     */
    private long FASTEST_INTERVAL = 2000; /* 2 segundos */
    private String keyStr = null;
    /**
     * Notification id; it is never reassigned here, so each new notification replaces the one
     * shown before.
     */
    private static int idServicio = 0;
    protected GoogleApiClient mGoogleApiClient;
    private static RespuestaSolicitud respuestaSolicitud;
    private static RegistroTaxista registroTaxista;
    private static Taxista taxista;
    private static PosicionActual posicionActual;
    private static PosicionActual posicionActualCerca;
    private static PendingIntent pendingIntent;
    private static NotificationManager notificationManager;
    private static Notification notification;
    private static Intent activityNotificacion;
    /**
     * Holds isDestroyed() of the home activity on API 18 and above; it starts as true so older
     * devices take the destroyed branch.
     */
    private static boolean activo;
    private static PowerManager.WakeLock screenLock;
    /**
     * Descriptor of the beep asset, closed once handed to the MediaPlayer.
     */
    private static AssetFileDescriptor afd = null;
    /**
     * Non-null while a beep is playing; soloSonido starts a new beep only when it is null, and the
     * completion listener resets it.
     */
    private static MediaPlayer mp = null;
    private Vibrator vibrador;
    /**
     * Set once restaurarSolicitud has rebuilt the assigned driver, so further estado updates 3 to
     * 7 do not repeat the lookup.
     */
    private static boolean restaurado = false;

    //Configuracion
    private static Configuracion configuracion;

    //Version
    private String versionActual;

    //Datos del taxista
    private Cliente clteTemp;
    private Tarifario tarifario;
    private int estadoTemp;

    //Lista taxistas
    private static HashMap<String, Object> hpServPersonal;
    /**
     * Values merged into actividades/<empresa>/<uid> by limpiar.
     */
    private static HashMap<String, Object> actividades;
    private JSONObject jsonObjectTemp;
    private PendingIntent restartServicePI;
    private Iterator<String> iterator;
    private JSONArray jsonArrayTemp;
    private JSONObject jsonUbicacion;
    private JSONObject jsonTarifario;
    private JSONObject jsonCancelado;
    private JSONObject jsVisto;
    private JSONObject jsonServicio;
    private JSONObject usuarioUnico;
    /**
     * Pattern "#.#" used to round the distance in km to one decimal.
     */
    private static DecimalFormat df;
    /**
     * Special .info/connected path that reports whether this client is connected to the database.
     */
    private static DatabaseReference connectedRef;
    /**
     * configuracion/<empresa>, watched for the required app version and the search radius.
     */
    private static DatabaseReference mDatabaseConfiguracion;
    /**
     * Returns the profile read once in onStartCommand; it is null until that read completes or
     * when decoding failed.
     */
    public static PerfilCliente getPerfilCliente() {
        return perfilCliente;
    }

    /**
     * Written by the single read of clientes/<uid> in onStartCommand.
     */
    private static PerfilCliente perfilCliente;
    /**
     * servPersonal/<empresa>/<driver key> for the driver currently being offered the request.
     */
    private static DatabaseReference dbServPersonal;

    /**
     * Builds the location client before any start command arrives, because onStartCommand calls
     * connect() on it right away.
     */
    @Override
    public void onCreate() {
        main = this;
        //creos el cliente
        buildGoogleApiClient();
    }

    /**
     * Runs on each start request, and each run adds new listeners to configuration and connection
     * state plus one profile read without removing earlier ones.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Llenamos main
        main = this;

        //Nos conectamos a google
        mGoogleApiClient.connect();


        // Reloaded on each start, so a locale change is picked up the next time the service is
        // started.
        notiTitulo = getResources().getString(R.string.noti_titulo);
        notiContenido = getResources().getString(R.string.noti_contenido);
        notiTemp = getResources().getString(R.string.noti_temp);


        //Para Firebase
        mAuth = FirebaseAuth.getInstance();
        // Null when nobody is signed in; the profile read further down then throws inside its try
        // and perfilCliente stays null.
        firebaseUser = mAuth.getCurrentUser();
        // replace removes every ".com", so for example "demo.com" gives "demo" as the path
        // segment.
        empresa = getResources().getString(R.string.empresa).replace(".com", "");

        //Obtener version de la App
        try {
            // When the lookup fails, versionActual stays null and is still passed to the version
            // comparison.
            PackageInfo pInfo = this.getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            versionActual = pInfo.versionName;
        } catch (Exception e) {
        }

        //Verificar version de la App
        mDatabaseConfiguracion = FirebaseDatabase.getInstance().getReference("configuracion").child(main.getResources().getString(R.string.empresa).replace(".com", ""));
        // Fires once with the current configuration and again on each change, so a version raised
        // on the server is noticed while the service runs.
        mDatabaseConfiguracion.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {
                    // Also keeps configuracion for enviarSolicitud, which reads its km radius;
                    // decoding errors are swallowed by the outer catch.
                    configuracion = dataSnapshot.getValue(Configuracion.class);

                    //Verificar version
                    if (CompararVersion.version(versionActual, configuracion.getVersion()) == -1) {

                        // An open home screen handles the prompt itself; otherwise the service
                        // opens the store listing directly.
                        if (HomePrincipalCliente.getHomePrincipal() != null)
                            HomePrincipalCliente.nuevaVersion(versionActual, configuracion.getVersion());
                        else {

                            try {
                                // Tries the market scheme first and falls back to the web store
                                // page when no app handles it; FLAG_ACTIVITY_NEW_TASK is needed to
                                // start an activity from a Service.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        //Verificar si esta conectado
        try {
            // The database client keeps this boolean path up to date with its own connection
            // state.
            connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
            connectedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Reports true when connected and false after a drop; the result is published
                    // through EstadoConexion.
                    boolean connected = snapshot.getValue(Boolean.class);
                    if (connected) {
                        EstadoConexion.setCONECTADO(true);
                    } else {
                        EstadoConexion.setCONECTADO(false);


                        // Going offline and then online again makes the database client drop its
                        // connection and start a fresh attempt to reconnect.
                        try {
                            if (FirebaseDatabase.getInstance() != null)
                                FirebaseDatabase.getInstance().goOffline();
                        }
                        catch (Exception d){}

                        try {
                            if (FirebaseDatabase.getInstance() != null)
                                FirebaseDatabase.getInstance().goOnline();
                        }
                        catch (Exception e1){}
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Logged when the server refuses the connection-state listener.
                    Log.e("Conexion", "Listener was cancelled");
                }
            });
        } catch (Exception ex) {
        }

        //Obtenemos el perfil del usuario

        try {

            // Path clientes/<uid>; firebaseUser being null throws here and skips the profile read.
            mDatabaseRegistro = FirebaseDatabase.getInstance().getReference("clientes").child(firebaseUser.getUid());
            // Read once only; later edits to the profile are not seen until the next start.
            mDatabaseRegistro.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        // On a decoding error perfilCliente keeps its previous value.
                        perfilCliente = dataSnapshot.getValue(PerfilCliente.class);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } catch (Exception ex) {
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a null intent on recreation does no harm.
        return START_STICKY;
    }


    private Intent restartService;
    private AlarmManager alarmService;
    private Bundle bundle;

    /**
     * When the app's task is swiped away, schedules this same service to start again 100 ms later
     * through AlarmManager.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        restartService = new Intent(getApplicationContext(),
                this.getClass());
        // Limits the restart intent to this package.
        restartService.setPackage(getPackageName());
        // Request code 1 with FLAG_ONE_SHOT, so the PendingIntent can be sent only once.
        restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);

        // ELAPSED_REALTIME counts from boot and does not wake the device; 100 ms after now the
        // start command fires.
        alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 100,
                restartServicePI);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    /**
     * Plays beep.mp3 from assets once; a call while a beep is still playing does nothing, because
     * mp is not null yet.
     */
    private static void soloSonido() {

        try {
            if (mp == null) {
                // openFd works only on assets stored uncompressed in the package.
                afd = main.getAssets().openFd("beep.mp3");
                mp = new MediaPlayer();

                // Releases the player once the sound ends and clears mp so the next call can play
                // again.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(android.media.MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                        mp = null;
                    }
                });

                // Offset and length are needed because the asset sits inside the package file
                // rather than in a file of its own.
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                // prepare() is synchronous, so start() follows only once the player is ready.
                mp.prepare();
                mp.start();
            }
        } catch (Exception ex) {
            // A beep that could not start leaves the way free for the next one.
            mp = null;
        }
    }

    /**
     * Shows a notification that reopens HomePrincipalCliente when tapped, with the given title and
     * text.
     */
    private static void mostrarNotificacion(String temp, String mensaje) {

        activityNotificacion = new Intent(main, HomePrincipalCliente.class);
        // SINGLE_TOP reuses the activity when it is already on top instead of stacking a new copy.
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it rather
        // than creating more.
        pendingIntent = PendingIntent.getActivity(main, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) main.getSystemService(NOTIFICATION_SERVICE);

        notification = new NotificationCompat.Builder(main)
                .setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(temp)
                .setContentText(mensaje)
                .setSmallIcon(R.mipmap.ic_launcher).build();

        // FLAG_INSISTENT repeats the alert until the user acts, AUTO_CANCEL removes it on tap, and
        // the LED blinks blue 2000 ms on and 2000 ms off.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;

        // Fixed id 0, so a second arrival notice replaces the first instead of adding another.
        notificationManager.notify(idServicio, notification);
    }

    /**
     * Reports whether any screen is on; screenOn is reset to false first so a previous result
     * cannot leak into this one.
     */
    @TargetApi(17)
    public boolean isScreenOn(Context context) {

        screenOn = false;

        // Display.getState exists from API 20; on such devices one display not in STATE_OFF is
        // enough to return true.
        if (Build.VERSION.SDK_INT >= 20) { // >= 20 (mayor 20)
            // API 20, DisplayManager.getDisplays()
            dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }

        } else if (Build.VERSION.SDK_INT < 20) { // < 20 (menor que 20)
            // Below API 20 the older PowerManager.isScreenOn call decides instead.
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = pm.isScreenOn();

        }

        return screenOn;
    }

    /**
     * Registers the fused location API; on connect it reads the last known fix and then subscribes
     * to updates, and failures or suspensions are ignored.
     */
    protected synchronized void buildGoogleApiClient() {

        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).
                addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // Seeds latLngActual at once from the last known fix, so a position is set
                        // before the first update arrives.
                        displayLocation();
                        startLocationUpdates();

                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {


                    }
                }).build();
    }

    /**
     * Subscribes only when fine or coarse location is granted; without either, no updates are
     * requested and latLngActual stays as it was.
     */
    protected void startLocationUpdates() {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // High accuracy with a 10 s interval and a 2 s fastest interval, from the fields
            // above.
            mLocationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).
                    setInterval(UPDATE_INTERVAL).setFastestInterval(FASTEST_INTERVAL);

            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,
                    new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // Only the current position is stored here; nothing is sent to the
                            // database.
                            latLngActual = new LatLng(location.getLatitude(), location.getLongitude());
                        }
                    });
        }
    }

    /**
     * Returns whether fine or coarse location is granted, and also reads the last known fix into
     * mLastLocation and latLngActual.
     */
    protected boolean permisoLocation() {

        boolean si = true;


        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            si = true;
        } else
            si = false;

        // Runs even without permission; the platform then throws a SecurityException, which
        // displayLocation catches.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        // getLastLocation returns null when no fix is known yet, so latLngActual is left
        // unchanged.
        if (mLastLocation != null) {
            latLngActual = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }

        return si;
    }

    /**
     * Wraps permisoLocation so that a missing permission or an unconnected client does not stop
     * the connect callback.
     */
    private void displayLocation() {

        try {
            permisoLocation();
        } catch (Exception e) {
        }
    }

    //Limpiar la solicitud actual
    public static void limpiar() {

        // Resets the passenger's activity record: estado 0, idSolicitud "0" and the server's time.
        actividades = new HashMap<String, Object>();
        actividades.put("estadoSolicitud", 0);
        actividades.put("idSolicitud", "0");
        actividades.put("fecha", ServerValue.TIMESTAMP);

        // updateChildren merges into actividades/<empresa>/<uid>, keeping any other fields there;
        // it needs a signed-in user.
        FirebaseDatabase.getInstance().getReference("actividades").child(empresa).child(firebaseUser.getUid()).updateChildren(actividades);

        // Detaches the request listener and the driver-position listener, so changes to the old
        // request no longer reach the map.
        if (mDatabase != null & ValueEventListenerSolicitud != null)
            mDatabase.removeEventListener(ValueEventListenerSolicitud);

        if (mDatabasePosicion != null && ValueEventListenerposicion != null)
            mDatabasePosicion.removeEventListener(ValueEventListenerposicion);

        // Clearing keyPush marks that no request is active, which silences any driver-position
        // callback still in flight and reopens the nearby-driver feed.
        mDatabaseRespuesta = null;
        mDatabase = null;
        keyPush = null;
        HomePrincipalCliente.setIdSolicitud(null);

        // Starts showing nearby drivers again, filtered to tipo 1.
        posicionDeTaxistas(1);
    }

    //Enviar la solicitud
    public static void enviarSolicitud(final SolicitudEnvia solicitudEnvia) {

        // Each request is a child of solicitudes/<empresa>, and the reference is kept so listeners
        // can be removed later.
        mDatabase = FirebaseDatabase.getInstance().getReference("solicitudes").child(empresa);
        // push() makes a unique, time-ordered key on the device without a round trip; it names
        // both the request and each servPersonal offer.
        keyPush = mDatabase.push().getKey();
        // Stops the nearby-driver feed, since posicionDeTaxistas only updates the map when no
        // request is active.
        limpiarTaxistas();

        try {

            // Reset so this request's query can run its first callback.
            contCerca = 0;
            tiempoActual = Calendar.getInstance();
            // For example, with the clock at t ms the query below starts at t - 180000, so only
            // drivers that reported within the last three minutes count.
            tiempoActual.add(Calendar.MINUTE, -3); // 3 minutos atras

            mDatabaseUltimaPosicion = FirebaseDatabase.getInstance().getReference("ultimaPosicion").child(empresa);
            // fecha is compared as epoch milliseconds, matching what getTime().getTime() returns.
            queryCerca = mDatabaseUltimaPosicion.orderByChild("fecha").startAt(tiempoActual.getTime().getTime());
            queryCerca.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // Only the first callback counts; a listener for a single value is expected to
                    // fire just once, and this guard offers the request no more than once.
                    contCerca++;
                    try {
                        if (contCerca == 1) {

                            for (DataSnapshot data : dataSnapshot.getChildren()) {

                                posicionActualCerca = data.getValue(PosicionActual.class);

                                resultado = new float[1];
                                // Great-circle distance in metres between the pickup point and the
                                // driver's last position, written to resultado[0].
                                Location.distanceBetween(solicitudEnvia.getLat(), solicitudEnvia.getLng(), posicionActualCerca.getLat(), posicionActualCerca.getLng(), resultado);

                                df = new DecimalFormat("#.#");
                                // Converts metres to kilometres rounded to one decimal before
                                // comparing with the configured radius. For example, 2345 m gives
                                // 2.345, formatted as "2.3" and parsed back as 2.3f, by the same
                                // format, with a decimal point or a decimal comma.
                                floatCerca = df.parse(df.format(resultado[0] / 1000)).floatValue();

                                // Offers go only to drivers within the configured km radius whose
                                // position has estado 1; a missing configuracion throws and is
                                // logged below.
                                if (floatCerca <= configuracion.getKm() && posicionActualCerca.getEstado() == 1) {
                                    // A request for vehicle type 1 accepts drivers of type 1, 2 or
                                    // 3; any other type needs an exact match, so a type 2 request
                                    // reaches only type 2 drivers.
                                    if (solicitudEnvia.getTipoVehiculo() == 1) {
                                        if (posicionActualCerca.getTipo() == 1 || posicionActualCerca.getTipo() == 2 || posicionActualCerca.getTipo() == 3) {
                                            // A fresh map per driver, holding the request key, the
                                            // company, the server's time and the pickup
                                            // coordinates.
                                            hpServPersonal = new HashMap<String, Object>();
                                            hpServPersonal.put("servicio_key", keyPush);
                                            hpServPersonal.put("empresa", solicitudEnvia.getEmpresa());
                                            hpServPersonal.put("fecha", ServerValue.TIMESTAMP);
                                            hpServPersonal.put("lat", solicitudEnvia.getLat());
                                            hpServPersonal.put("lng", solicitudEnvia.getLng());

                                            // data.getKey() is the driver's node name under
                                            // ultimaPosicion, reused as the driver's node under
                                            // servPersonal.
                                            dbServPersonal = FirebaseDatabase.getInstance().getReference("servPersonal").child(empresa).child(data.getKey());
                                            dbServPersonal.child(keyPush).setValue(hpServPersonal);
                                        }
                                    } else {
                                        if (solicitudEnvia.getTipoVehiculo() == posicionActualCerca.getTipo()) {
                                            hpServPersonal = new HashMap<String, Object>();
                                            hpServPersonal.put("servicio_key", keyPush);
                                            hpServPersonal.put("empresa", solicitudEnvia.getEmpresa());
                                            hpServPersonal.put("fecha", ServerValue.TIMESTAMP);
                                            hpServPersonal.put("lat", solicitudEnvia.getLat());
                                            hpServPersonal.put("lng", solicitudEnvia.getLng());

                                            dbServPersonal = FirebaseDatabase.getInstance().getReference("servPersonal").child(empresa).child(data.getKey());
                                            dbServPersonal.child(keyPush).setValue(hpServPersonal);
                                        }
                                    }
                                }
                            }


                        }
                    } catch (Exception i) {
                        // Logs errors such as an unparseable distance or missing configuration;
                        // drivers not yet reached by the loop get no offer.
                        Log.e("KilometrajeErr", "" + i.getMessage());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } catch (Exception ijk) {
        }

        // Writes the request under its push key; only on success does the UI show "Buscando..."
        // and learn the id.
        mDatabase.child(keyPush).setValue(solicitudEnvia).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {

                    try {
                        // Posts the label change through the home activity's UI thread; a missing
                        // activity or fragment is ignored.
                        HomePrincipalCliente.getHomePrincipal().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    HomePrincipalCliente.getFragmentMapaCliente().getLblEstadoSolicitud().setText("Buscando...");
                                } catch (Exception e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                    // The listener below checks getIdSolicitud, so acceptance events arriving
                    // before this write succeeds are not acted on.
                    HomePrincipalCliente.setIdSolicitud(keyPush);
                }
            }
        });

        // Lisener de la solicitud
        ValueEventListenerSolicitud = mDatabase.child(keyPush).addValueEventListener(new ValueEventListener() {
            // Fires for each change of the request node, first with its current value.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // On a decoding error the previous snapshot stays in solicitudActualizado and
                    // is evaluated again.
                    solicitudActualizado = dataSnapshot.getValue(Solicitud.class);
                } catch (Exception e2) {
                }

                // El taxista tomo la unidad
                if (solicitudActualizado != null && solicitudActualizado.getEstado() == 2 && HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.getIdSolicitud() != null) {

                    // Estado 2 means a driver took the request; the matching respuesta entries
                    // tell which driver.
                    mDatabaseRespuesta = FirebaseDatabase.getInstance().getReference("respuesta").child(empresa);
                    // equalTo(keyPush) selects respuesta entries whose id_solicitud is this
                    // request; each one triggers a driver lookup.
                    mDatabaseRespuesta.orderByChild("id_solicitud").equalTo(keyPush).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                for (DataSnapshot respuesta : dataSnapshot.getChildren()) {
                                    //Obtenemos los datos temporales del taxista y respuesta de la solicitud
                                    respuestaSolicitud = respuesta.getValue(RespuestaSolicitud.class);

                                    // Finds the driver's record by its id field under taxista,
                                    // read once.
                                    FirebaseDatabase.getInstance().getReference("taxista").orderByChild("id").equalTo(respuestaSolicitud.getId_taxista()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataTaxista) {
                                            try {
                                                for (DataSnapshot taxistaData : dataTaxista.getChildren()) {

                                                    try {
                                                        // Builds the Taxista with a 0,0 placeholder position
                                                        // and the response's estado; the live position comes
                                                        // from the listener below.
                                                        registroTaxista = taxistaData.getValue(RegistroTaxista.class);
                                                        //Guardamos todos los datos del taxista
                                                        taxista = new Taxista();
                                                        taxista.setLat(0.0);
                                                        taxista.setLng(0.0);
                                                        taxista.setEstadoPosicion(respuestaSolicitud.getEstado());

                                                        taxista.setRegistroTaxista(registroTaxista);

                                                        HomePrincipalCliente.getFragmentMapaCliente().taxistaRecibido(taxista);

                                                    } catch (Exception e) {
                                                        // A decoding or UI error here is logged, and the
                                                        // code below still uses the last taxista value.
                                                        Log.e("Solicitud", "" + e.getMessage());
                                                    }

                                                    //Ahora escuchamos donde esta
                                                    mDatabasePosicion = FirebaseDatabase.getInstance().getReference("ultimaPosicion").child(taxista.getRegistroTaxista().getEmpresa()).child(taxista.getRegistroTaxista().getId());
                                                    // Follows the driver's ultimaPosicion node, keyed by
                                                    // the driver's company and id, and keeps the
                                                    // listener so limpiar can remove it.
                                                    ValueEventListenerposicion = mDatabasePosicion.addValueEventListener(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshotPosicion) {

                                                            //Solo mientras haya una solicitud activa
                                                            if (keyPush != null) {

                                                                // Each new position is forwarded to the home screen
                                                                // while keyPush is set.
                                                                posicionActual = dataSnapshotPosicion.getValue(PosicionActual.class);
                                                                HomePrincipalCliente.setPosicionTaxista(posicionActual);
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {
                                                        }
                                                    });
                                                }

                                            } catch (Exception e) {
                                                Log.e("SolicitudClteErr2", "" + e.getMessage());
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    });

                                }
                            } catch (Exception e) {
                                Log.e("SolicitudClteErr", "" + e.getMessage());

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                } else {

                    // Estados 3 to 7 go to the map fragment as they arrive; estado 3 also raises
                    // the arrival notice.
                    if (solicitudActualizado != null && solicitudActualizado.getEstado() >= 3 && solicitudActualizado.getEstado() <= 7 && HomePrincipalCliente.getHomePrincipal() != null && HomePrincipalCliente.getIdSolicitud() != null) {

                        try {
                            HomePrincipalCliente.getFragmentMapaCliente().estadoDelTaxista(solicitudActualizado.getEstado());
                            if (solicitudActualizado.getEstado() == 3) {
                                //Notificacion de llegada del taxista
                                if (HomePrincipalCliente.getHomePrincipal() == null) {
                                    // Arrival text shown in a notification that reopens the home
                                    // screen.
                                    mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                                } else {
                                    try {
                                        // Starts as true so devices below API 18 take the
                                        // destroyed branch; from API 18 the activity's
                                        // isDestroyed() decides.
                                        activo = true;
                                        if (Build.VERSION.SDK_INT >= 18)
                                            activo = HomePrincipalCliente.getHomePrincipal().isDestroyed();

                                        // Each branch shows the arrival notification; the beep is
                                        // added only when HomePrincipalTaxista exists and is
                                        // minimized.
                                        if (!activo) {

                                            if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.isMinimizada()) {

                                                Log.e("Minimizado", "Si");
                                                mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                                                soloSonido();
                                            } else {

                                                mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                                            }
                                        } else {
                                            mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                                        }

                                    } catch (Exception o) {
                                    }
                                }

                            }
                        } catch (Exception e) {
                            // Errors from a missing fragment are logged instead of breaking the
                            // listener.
                            Log.e("Estado", "" + e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Reattaches to an existing request by id and rebuilds the driver and map state for it,
     * without writing the request again.
     */
    public static void restaurarSolicitud(final String idSolicitud) {

        // Cleared so the first estado update of 3 to 7 rebuilds the assigned driver.
        restaurado = false;
        mDatabase = FirebaseDatabase.getInstance().getReference("solicitudes").child(empresa);
        keyPush = idSolicitud;
        limpiarTaxistas();
        // The id is set at once because the request already exists on the server, unlike
        // enviarSolicitud, which waits for the write.
        HomePrincipalCliente.setIdSolicitud(keyPush);

        //Lisener de la solicitud
        ValueEventListenerSolicitud = mDatabase.child(keyPush).addValueEventListener(new ValueEventListener() {
            // Fires at once with the stored request and then on each change.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // On a decoding error the previous snapshot is kept.
                    solicitudActualizado = dataSnapshot.getValue(Solicitud.class);
                } catch (Exception e2) {

                }

                // Unlike enviarSolicitud, estado 2 is handled here even when the home activity is
                // absent.
                if (solicitudActualizado != null && solicitudActualizado.getEstado() == 2) {

                    mDatabaseRespuesta = FirebaseDatabase.getInstance().getReference("respuesta").child(empresa);
                    mDatabaseRespuesta.orderByChild("id_solicitud").equalTo(keyPush).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                for (DataSnapshot respuesta : dataSnapshot.getChildren()) {
                                    //Obtenemos los datos temporales del taxista y respuesta de la solicitud
                                    respuestaSolicitud = respuesta.getValue(RespuestaSolicitud.class);

                                    FirebaseDatabase.getInstance().getReference("taxista").orderByChild("id").equalTo(respuestaSolicitud.getId_taxista()).addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataTaxista) {
                                            try {
                                                for (DataSnapshot taxistaData : dataTaxista.getChildren()) {
                                                    registroTaxista = taxistaData.getValue(RegistroTaxista.class);

                                                    //Guardamos todos los datos del taxista
                                                    taxista = new Taxista();
                                                    // The restored driver starts at the request's
                                                    // lat/lng rather than 0,0; the position listener
                                                    // replaces it as updates come in.
                                                    taxista.setLat(solicitudActualizado.getLat());
                                                    taxista.setLng(solicitudActualizado.getLng());
                                                    taxista.setEstadoPosicion(respuestaSolicitud.getEstado());
                                                    taxista.setRegistroTaxista(registroTaxista);

                                                    // Restores the map with the driver and request, then
                                                    // marks restoration done.
                                                    HomePrincipalCliente.getFragmentMapaCliente().restaurar(taxista, solicitudActualizado);
                                                    restaurado = true;

                                                    //Ahora escuchamos donde esta
                                                    mDatabasePosicion = FirebaseDatabase.getInstance().getReference("ultimaPosicion").child(taxista.getRegistroTaxista().getEmpresa()).child(taxista.getRegistroTaxista().getId());
                                                    ValueEventListenerposicion = mDatabasePosicion.addValueEventListener(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshotPosicion) {

                                                            //Solo mientras haya una solicitud activa
                                                            if (keyPush != null) {

                                                                posicionActual = dataSnapshotPosicion.getValue(PosicionActual.class);
                                                                HomePrincipalCliente.setPosicionTaxista(posicionActual);
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {
                                                        }
                                                    });
                                                }

                                            } catch (Exception e) {
                                                Log.e("SolicitudClteErr2", "" + e.getMessage());
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                        }
                                    });

                                }
                            } catch (Exception e) {
                                Log.e("SolicitudClteErr", "" + e.getMessage());
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                } else {
                    // A request already past acceptance still needs its driver, so the lookup runs
                    // here once when restaurado is false.
                    if (solicitudActualizado != null && solicitudActualizado.getEstado() >= 3 && solicitudActualizado.getEstado() <= 7) {

                        if (!restaurado) {

                            mDatabaseRespuesta = FirebaseDatabase.getInstance().getReference("respuesta").child(empresa);
                            mDatabaseRespuesta.orderByChild("id_solicitud").equalTo(keyPush).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    try {
                                        for (DataSnapshot respuesta : dataSnapshot.getChildren()) {
                                            //Obtenemos los datos temporales del taxista y respuesta de la solicitud
                                            respuestaSolicitud = respuesta.getValue(RespuestaSolicitud.class);

                                            FirebaseDatabase.getInstance().getReference("taxista").orderByChild("id").equalTo(respuestaSolicitud.getId_taxista()).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataTaxista) {

                                                    try {

                                                        // Checked again inside the callback because several
                                                        // updates can start lookups before the first one
                                                        // finishes; only the first to arrive rebuilds the
                                                        // driver.
                                                        if (!restaurado) {
                                                            for (DataSnapshot taxistaData : dataTaxista.getChildren()) {
                                                                registroTaxista = taxistaData.getValue(RegistroTaxista.class);

                                                                //Guardamos todos los datos del taxista
                                                                taxista = new Taxista();
                                                                taxista.setLat(solicitudActualizado.getLat());
                                                                taxista.setLng(solicitudActualizado.getLng());
                                                                taxista.setEstadoPosicion(respuestaSolicitud.getEstado());
                                                                taxista.setRegistroTaxista(registroTaxista);

                                                                HomePrincipalCliente.getFragmentMapaCliente().restaurar(taxista, solicitudActualizado);
                                                                restaurado = true;

                                                                //Ahora escuchamos donde esta
                                                                mDatabasePosicion = FirebaseDatabase.getInstance().getReference("ultimaPosicion").child(taxista.getRegistroTaxista().getEmpresa()).child(taxista.getRegistroTaxista().getId());
                                                                ValueEventListenerposicion = mDatabasePosicion.addValueEventListener(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshotPosicion) {

                                                                        //Solo mientras haya una solicitud activa
                                                                        if (keyPush != null) {

                                                                            posicionActual = dataSnapshotPosicion.getValue(PosicionActual.class);
                                                                            HomePrincipalCliente.setPosicionTaxista(posicionActual);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onCancelled(DatabaseError databaseError) {
                                                                    }
                                                                });
                                                            }
                                                        }

                                                    } catch (Exception e) {
                                                        Log.e("SolicitudClteErr2", "" + e.getMessage());
                                                    }
                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {
                                                }
                                            });

                                        }
                                    } catch (Exception e) {
                                        Log.e("SolicitudClteErr", "" + e.getMessage());
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                }
                            });
                        }

                        try {
                            // The estado reaches the fragment on every update in this range,
                            // whether or not restoration has happened yet.
                            HomePrincipalCliente.getFragmentMapaCliente().estadoDelTaxista(solicitudActualizado.getEstado());
                            if (solicitudActualizado.getEstado() == 3) {
                                //Notificacion de llegada del taxista
                                if (HomePrincipalCliente.getHomePrincipal() == null) {
                                    mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                                } else {
                                    try {
                                        // Same true default as in enviarSolicitud: below API 18
                                        // the destroyed branch is taken.
                                        activo = true;
                                        if (Build.VERSION.SDK_INT >= 18)
                                            activo = HomePrincipalCliente.getHomePrincipal().isDestroyed();

                                        // Each branch shows the arrival notification; here the
                                        // beep is added when HomePrincipalTaxista is absent or not
                                        // minimized.
                                        if (!activo) {

                                            if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.isMinimizada()) {

                                                Log.e("Minimizado", "Si");
                                                mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                                            } else {

                                                mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                                                soloSonido();
                                            }
                                        } else {
                                            mostrarNotificacion("Estatus de taxista", "El taxista ya llego");
                                        }

                                    } catch (Exception o) {
                                    }
                                }

                            }
                        } catch (Exception e) {
                            Log.e("Estado", "" + e.getMessage());
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    //Limpiar los taxistas cercanos
    public static void limpiarTaxistas() {

        // Errors are swallowed so a failed removal does not stop a request from being sent or
        // restored.
        try {

            // Clears the nearby-driver markers only when the home screen exists.
            if (HomePrincipalCliente.getHomePrincipal() != null)
                HomePrincipalCliente.limpiarTaxistasCerca();

            // Runs only while the feed is active, so repeated calls do nothing once the fields are
            // null.
            if (valueEventListenerTaxistas != null) {

                mDatabasePosicionesTaxista.removeEventListener(valueEventListenerTaxistas);
                posicionQuery1.removeEventListener(valueEventListenerTaxistas);
                // Nulled so the next posicionDeTaxistas call starts from fresh references.
                posicionQuery1 = null;
                valueEventListenerTaxistas = null;
                mDatabasePosicionesTaxista = null;
            }
        } catch (Exception f) {

        }
    }

    /**
     * ultimaPosicion/<empresa> while the nearby-driver feed is active; limpiarTaxistas sets it
     * back to null.
     */
    private static DatabaseReference mDatabasePosicionesTaxista;

    //Escuchar la posicion de los taxistas cercanos
    public static void posicionDeTaxistas(final int tipo) {

        // Cutoff three minutes back, fixed when the listener is set up; it moves only when this
        // method or enviarSolicitud writes tiempoActual again.
        tiempoActual = tiempoActual = Calendar.getInstance();
        tiempoActual.add(Calendar.MINUTE, -3); // 3 minutos atras

        mDatabasePosicionesTaxista = FirebaseDatabase.getInstance().getReference("ultimaPosicion").child(empresa);
        // Filters by fecha, but the listener below is attached to posicionQuery1.getRef(), the
        // plain location without this ordering.
        posicionQuery1 = mDatabasePosicionesTaxista.orderByChild("fecha").startAt(tiempoActual.getTime().getTime());

        // The listener's query therefore filters only on tipo equal to the given value, and the
        // three-minute cutoff is applied per child in the loop below.
        valueEventListenerTaxistas = posicionQuery1.getRef().orderByChild("tipo").equalTo(tipo).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Updates reach the map only while the home screen exists and no request is
                // active.
                if (HomePrincipalCliente.getHomePrincipal() != null) {

                    if (keyPush == null) {

                        if (dataSnapshot != null) {
                            try {

                                if (dataSnapshot.getValue() != null) {

                                    for (DataSnapshot data : dataSnapshot.getChildren()) {

                                        // For example, with the cutoff at c ms a driver whose
                                        // fecha is c - 1 is skipped and one at c or later is
                                        // shown, keyed by its node name.
                                        if (data.getValue(PosicionActual.class).getFecha() >= tiempoActual.getTime().getTime())
                                            HomePrincipalCliente.taxistasCercas(data.getKey(), data.getValue(PosicionActual.class));
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public static void enviarPosicion(final int id, final LatLng latLng) {

    }

    /**
     * Writes tipo as the request's estado on the server and then forgets the request locally.
     */
    public static void cancelarSolicitud(int tipo) {

        actualizarValor = new HashMap<String, Object>();
        actualizarValor.put("estado", tipo);
        // Uses keyPush before it is cleared, so it must be called while a request is active.
        FirebaseDatabase.getInstance().getReference("solicitudes").child(empresa).child(keyPush).updateChildren(actualizarValor);

        keyPush = null;
        // Removes the request listener so the cancellation write does not come back as a state
        // change.
        mDatabase.removeEventListener(ValueEventListenerSolicitud);
        mDatabaseRespuesta = null;
        mDatabase = null;
        keyPush = null;
        // Tells the home screen that no request is active any more.
        HomePrincipalCliente.setIdSolicitud(null);
    }

    public static void cambiarDeEmpresa() {

        actualizarValor = new HashMap<String, Object>();
        actualizarValor.put("estado", 10); //Estado que avisa que es otra empresa
        // Merges only estado into the active request and leaves the local listeners and keyPush in
        // place; keyPush must be set.
        FirebaseDatabase.getInstance().getReference("solicitudes").child(empresa).child(keyPush).updateChildren(actualizarValor);
    }

    public static void enviarCalificacion(final int id, final int cal) {

    }

    public static void servicioCancelado() {

    }

    public static void enviarChat(final JSONObject jsonChat) {

    }

    private void estadoConexion(boolean estado) {
        if (!estado) { //Cuando se va
            try {

                correr = true;
                if (hilo == null || !hilo.isAlive()) {
                    running = new Running();
                    hilo = new Thread(running);
                    hilo.start();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Clears keyPush only: listeners stay attached, but driver-position updates are ignored and
     * the nearby-driver feed is allowed again.
     */
    public static void setKeyPush() {

        keyPush = null;
    }

    private final class Running implements Runnable {

        @TargetApi(17)
        @Override
        public void run() {

            synchronized (this) {
                while (correr) {
                    if (latLngActual != null) {
                        try {
                            System.gc();
                            wait(60000); // 1 minuto
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        // Disconnects the location client, drops the cached user and empties the app's cache
        // directory.
        super.onDestroy();

        mGoogleApiClient.disconnect();
        firebaseUser = null;

        try {
            // main normally points at this service, so the cache of this app is removed.
            deleteCache(main);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the cache directory and everything under it; errors are swallowed.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first and stops at the first child that fails, returning false; a null or
     * missing path also returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            // list() gives the names of direct children, each deleted through the recursive call.
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            // A directory is removed only after its children, because File.delete fails on a
            // non-empty directory.
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }


}
