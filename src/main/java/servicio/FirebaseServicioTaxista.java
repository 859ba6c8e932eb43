/*
 * Background Android service that ties a taxi driver's session to a Firebase Realtime Database. It
 * watches the connection, the driver's profile, the company configuration, personal service offers
 * and the company's open requests, and it pushes the driver's position and state to the
 * ultimaPosicion branch. onStartCommand attaches the long-lived listeners and then calls limpiar
 * and inicializar, which re-attach the request listener. The public static methods act through
 * shared static state (keyTemporalSolicitud, pause, servicioAsignado, estadoTaxista, solicitud,
 * perfil), so each call changes what the listeners accept next. Fused location updates feed
 * latLngActual, which the distance checks and position writes read.
 */
package servicio;

import android.Manifest;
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
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.pelnevex.apolo_taxi.HomePrincipalTaxista;
import com.pelnevex.apolo_taxi.R;

import control.CompararVersion;
import control.EstadoConexion;
import control.Parametros;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import modelo.Cliente;
import modelo.Configuracion;
import modelo.DataBaseLocal;
import modelo.Distancia;
import modelo.PosicionTaxistaEnvia;
import modelo.RegistroTaxista;
import modelo.ServicioPersonalizado;
import modelo.Solicitud;
import modelo.Tarifario;

import org.json.JSONArray;
import org.json.JSONObject;

import servidor.DistanciaGoogleApiServer;

public class FirebaseServicioTaxista extends Service {

    /**
     * Set in onCreate and again in onStartCommand. Every static method reaches resources, assets
     * and system services through it, so none of them can run before the service has been created.
     */
    protected static FirebaseServicioTaxista main = null;

    private JSONObject jsonObjectTemp;
    private JSONObject jsVisto, jsonCancelado, jsonServicio, jsonTarifario, jsonUbicacion, usuarioUnico;
    private JSONArray jsonArrayTemp;
    private Iterator<String> iterator;
    private Bundle bundle;
    private Cliente clteTemp;
    private Tarifario tarifario;

    private static Notification notification;
    private static NotificationManager notificationManager;
    /**
     * Nothing in this class changes it from 0, so each call to notificationManager.notify replaces
     * the previous notification instead of adding a new one.
     */
    private static int idServicio = 0;
    private static Intent activityNotificacion;
    private static CharSequence notiTitulo, notiContenido, notiTemp;
    private static PendingIntent pendingIntent;

    private static PowerManager.WakeLock screenLock;
    private static PowerManager pm;
    private static DisplayManager dm;
    private static boolean screenOn;

    private Thread hilo;
    private Running running;
    private Reconectar reconectar;

    private LatLng latLng;

    private static String keyPush, androidID;

    private String versionActual;

    private static Calendar calendario;
    private static Calendar tiempoActual, tiempoSolicitud;
    private static Date tiempoTemporal;

    private static RegistroTaxista perfil;

    private static FirebaseUser firebaseUser;
    private static FirebaseAuth mAuth;
    /**
     * base de datos
     */
    private static DatabaseReference mDataBasePerfil,
            mDatabase, mDatabaseRestaurar, dbServPersonal, mDatabaseEnviarResp, mDatabaseConfiguracion, connectedRef, mDatabaseEmpresa, mDatabaseVerificar;

    /**
     * metodos necesarios para detener y Activar el servicio manualmente
     */
    private boolean correr = true;

    private static HashMap<String, ServicioPersonalizado> colaServicios;
    private static ServicioPersonalizado servicioPersonalizado;
    private static HashMap<String, Object> actualizarPocision;
    private static HashMap<String, Object> actualizarValor;
    private static Solicitud solicitud;

    private PosicionTaxistaEnvia posicionTaxistaEnvia;
    private boolean salirAutomatica;

    /**
     * A value of 1 means available. onChildAdded in inicializar drops every request unless this is
     * 1. onStartCommand and recibirNuevoServicio set it to 1, and estadoBoton sets it to whatever
     * the caller passes.
     */
    private static int estadoTaxista;
    /**
     * True while a request is being offered or restored. It makes inicializar's onChildAdded
     * ignore new requests, and it makes restaurarSolicitud take its cancellation branch instead of
     * adopting the request again.
     */
    private static boolean pause = false;
    /**
     * Set only by setKeyTemporalSolicitud and cleared by limpiar and recibirNuevoServicio. While
     * true, new requests are ignored in the same way as with pause.
     */
    private static boolean servicioAsignado = false;

    private int estadoTemp;

    private String[] socketUSusario;

    protected GoogleApiClient mGoogleApiClient;
    protected Location mLastLocation;
    private static LatLng latLngActual;

    private LocationRequest mLocationRequest;
    // intervalo de actualizacion: 10 segundos
    private long UPDATE_INTERVAL = 10000;
    // intervalo mas rapido: 2 segundos
    private long FASTEST_INTERVAL = 2000;

    /**
     * notificaciones y sonidos
     */
    private static AssetFileDescriptor afd;
    private static MediaPlayer mp;
    private static Vibrator vibrador;

    private Handler mHandler;
    private String keyStr = null;

    private static boolean activo = false;
    private static SimpleDateFormat fechaFormato;
    private static Date fecha;

    public FirebaseServicioTaxista() {
        // Handler() binds to the Looper of the thread that constructs the service, which for a
        // Service is the main thread.
        mHandler = new Handler();
    }

    @Override
    public void onCreate() {
        main = this;
        // The client has to exist before onStartCommand calls connect on it. Once connected, its
        // callback reads the last known location and starts periodic updates.
        buildGoogleApiClient();
    }

    /**
     * guardamos todos los valores que vamos a necasitar
     * que necesiten ser iniciados una sola ves
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start command makes the driver available again, whatever estadoBoton last set.
        estadoTaxista = 1;

        main = this;
        mAuth = FirebaseAuth.getInstance();

        firebaseUser = mAuth.getCurrentUser();
        // Connecting is asynchronous. latLngActual stays null until onConnected or the first
        // location update fills it, and the distance calculations fail until then.
        mGoogleApiClient.connect();


        //extraemos recursos
        notiTitulo = getResources().getString(R.string.noti_titulo);
        notiContenido = getResources().getString(R.string.noti_contenido);
        notiTemp = getResources().getString(R.string.noti_temp);

        // The string resource is only a fallback. The installed package's versionName overwrites
        // it, and if the package lookup throws, the resource value is kept for the version
        // comparison below.
        versionActual = getResources().getString(R.string.version);

        try {
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);

            // Muestra la version
            versionActual = pInfo.versionName;

        } catch (Exception e) {

        }

        /*
        * verificamos la conexion
        * */
        try {


            connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
            // Firebase's special .info/connected location reports the client's own link state. It
            // fires on every change, so this listener follows the connection for as long as the
            // service lives.
            connectedRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // getValue returns a Boolean that is unboxed here. A null value would throw
                    // inside the callback, because there is no try around this line.
                    boolean connected = snapshot.getValue(Boolean.class);
                    if (connected) {
                        EstadoConexion.setCONECTADO(true);
                    } else {


                        // After recording the loss in EstadoConexion, the code calls goOffline and
                        // then goOnline at once to make the client try to reconnect. Each call has
                        // its own try, so a failure in the first does not skip the second.
                        EstadoConexion.setCONECTADO(false);

                        try {
                            if (FirebaseDatabase.getInstance() != null)
                                FirebaseDatabase.getInstance().goOffline();

                        } catch (Exception e) {

                        }


                        try {
                            if (FirebaseDatabase.getInstance() != null)
                                FirebaseDatabase.getInstance().goOnline();
                        } catch (Exception e) {

                        }


                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {

                }
            });


        }catch (Exception e){

        }


        /**
         * clientes que llaman dos veces
         */
        listadoNegro = new HashMap<>();

        /**
         * cargamos el perfil del taxista
         */
        try {
            mDataBasePerfil = FirebaseDatabase.getInstance().getReference("taxista");
            // Matches the taxista children whose id field equals the signed-in user's uid.
            // firebaseUser must not be null here; if it is, the exception is swallowed and no
            // profile is ever loaded. The listener stays attached, so profile edits on the server
            // replace perfil later.
            mDataBasePerfil.orderByChild("id").equalTo(firebaseUser.getUid()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    for (DataSnapshot datos : dataSnapshot.getChildren()) {

                        try {
                            // Each matching child overwrites perfil, so with duplicates the last
                            // one wins. If the mapping or the photo hand-off throws, the perfil
                            // assigned before the throw is kept.
                            perfil = datos.getValue(RegistroTaxista.class);

                            //enviamos la imagen de perfil a la activity original

                            HomePrincipalTaxista.setFotoEspecial(perfil.getUrlFoto());
                        } catch (Exception e) {

                        }

                        System.gc();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        } catch (Exception e) {

        }

        /*configuracion de la empresa*/
        mDatabaseConfiguracion = FirebaseDatabase.getInstance().getReference("configuracion").child(main.getResources().getString(R.string.empresa).replace(".com", ""));

        // The company key is R.string.empresa with ".com" removed. The same key is used below for
        // servPersonal, solicitudes, actividades and notifiServicios, so they all point at one
        // company's subtree.
        mDatabaseConfiguracion.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                try {

                    configuracion = dataSnapshot.getValue(Configuracion.class);

                    // A result of -1 from CompararVersion.version sends the driver to update. If
                    // the home activity exists it shows the notice itself; otherwise the service
                    // opens the app's store page directly.
                    if (CompararVersion.version(versionActual, configuracion.getVersion()) == -1) {

                        if (HomePrincipalTaxista.getHomePrincipal() != null) {

                            HomePrincipalTaxista.nuevaVersion(versionActual, configuracion.getVersion());

                        } else {

                            try {

                                // The market: scheme needs a store app to handle it. If
                                // startActivity throws, the catch opens the same package page over
                                // https instead. FLAG_ACTIVITY_NEW_TASK is required because the
                                // activity is started from a Service context.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception e) {
                                //enviamos a google play
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                            }

                        }
                    }


                } catch (Exception e) {

                }

                try {
                    // The whole configuration value is turned into text and parsed as JSON only to
                    // read the km field. It becomes the radius used below to accept or drop
                    // personal service offers.
                    jsonObjectConfiguracion = new JSONObject(dataSnapshot.getValue().toString());

                    Parametros.setKm(jsonObjectConfiguracion.getDouble("km"));


                } catch (Exception e) {

                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        /**
         * serviccios temporales
         */
        colaServicios = new HashMap<>();
        // Personal services are stored per company and then per driver uid, so this listener only
        // sees offers addressed to the signed-in driver.
        dbServPersonal = FirebaseDatabase.getInstance().getReference("servPersonal").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(firebaseUser.getUid());
        // startAt uses the current time in milliseconds, so only entries whose fecha is at or
        // after the moment this start command ran are delivered. Older offers are never replayed,
        // even after a restart.
        dbServPersonal.orderByChild("fecha").startAt(Calendar.getInstance().getTime().getTime()).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                /**
                 * recibimos el nuevo dato
                 */
                try {
                    // Every offer is queued by key, even when another offer is already being
                    // handled.
                    colaServicios.put(dataSnapshot.getKey(), dataSnapshot.getValue(ServicioPersonalizado.class));

                    // servicioPersonalizado acts as a single slot. While it holds an offer, later
                    // ones are only queued. setServicioPersonalizado, or the rejection paths
                    // below, empty the slot again.
                    if (servicioPersonalizado != null)
                        return;

                    servicioPersonalizado = dataSnapshot.getValue(ServicioPersonalizado.class);

                    // Location.distanceBetween writes its result into the first cell of this
                    // array, in meters.
                    resultado = new float[1];
                } catch (Exception e) {
                    return;
                }

                try {
                    /**
                     * calculamos la distancia
                     */
                    Location.distanceBetween(servicioPersonalizado.getLat(), servicioPersonalizado.getLng(), latLngActual.latitude, latLngActual.longitude, resultado);

                    df = new DecimalFormat("#.#");
                    // Converts meters to kilometers with one decimal: 2345 m gives 2.345,
                    // formatted as "2.3", so floatCerca is 2.3. The same format parses it back,
                    // with a decimal point or a decimal comma.
                    floatCerca = df.parse(df.format(resultado[0] / 1000)).floatValue();
                } catch (Exception e) {

                }


                /**
                 * comprobamos si esta online
                 */

                try {
                    // The offer goes to the map fragment only when the activity and fragment
                    // exist, the fragment reports state 1, and the distance is within
                    // Parametros.getKm(). For example, 2.3 km with km set to 5 is passed on, while
                    // 6.1 km is dropped. If the distance could not be computed, floatCerca keeps
                    // its previous value, which starts at 0.
                    if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.getFragmentMapaTaxista() != null) {
                /* comprobamos las reglas de negoccion*/


                        if (HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista() == 1 && floatCerca <= Parametros.getKm()) { /*1 ES DISPONIBLE (Estado del taxista)*/
                            /**
                             * la solitud la asigna el mismo usuario
                             * o la cofirma la central
                             */
                            HomePrincipalTaxista.getFragmentMapaTaxista().verificarServicioDeEntrada(servicioPersonalizado);
                        } else {
                            /**
                             * borramos
                             */
                            colaServicios.remove(dataSnapshot.getKey());
                            // A rejected offer leaves the queue and frees the slot, so the next
                            // added child can take it.
                            servicioPersonalizado = null;


                        }


                    } else {

                        /**
                         * borramos
                         */
                        colaServicios.remove(dataSnapshot.getKey());
                        servicioPersonalizado = null;
                    }
                } catch (Exception e) {

                }


            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // limpiar runs first so any request listener from an earlier start is removed before
        // inicializar attaches a new one. START_STICKY asks the system to recreate the service if
        // it is killed.
        limpiar();
        inicializar(0);

        return START_STICKY;

    }


    /**
     * Holds the driver's email split at "@". Index 1, the part after the sign, is stored as the
     * empresa of each position; an email without "@" throws there and is caught.
     */
    private static String[] unidad;

    /**
     * iniciar listeners
     */
    private static void inicializar(int tiempo) {

        Log.e("cvb", "ss");

        // tiempo is in seconds and moves the query's start time back. For example, with tiempo 20
        // the listener also delivers requests created in the 20 seconds before the call. With 0 it
        // starts at the current instant.
        tiempoActual = Calendar.getInstance();
        if (tiempo > 0) {

            tiempoActual.add(Calendar.SECOND, (tiempo * -1));
        }
        //iniciamos el listener de solicitudes
        mDatabase = FirebaseDatabase.getInstance().getReference("solicitudes").child(main.getResources().getString(R.string.empresa).replace(".com", ""));

        // getRef() on a query returns the plain database location, so the listener added on
        // queryFecha2 is filtered by fecha alone. The estado value is checked in code after the
        // request is read.
        queryEstado1 = mDatabase.orderByChild("estado").equalTo(1.00);
        queryFecha2 = queryEstado1.getRef().orderByChild("fecha").startAt(tiempoActual.getTime().getTime());
        valueEventListenerSolicitud = queryFecha2.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {


                // Gates are checked from cheapest to most specific: an assigned service, a pause,
                // a blacklisted key, a missing profile, and a driver state other than 1 each end
                // the callback before the request is even deserialized.
                try {
                    /**
                     * validamos si tenemos algun servicio trabajando
                     */

                    if (servicioAsignado) {

                        return;
                    }

                    /**
                     * validamos si estamos en pausa
                     */
                    if (pause) {
                        /*desactivado*/

                        return;
                    }


                    /**
                     * descartamos hechos anteriores
                     */
                    if (listadoNegro.containsKey(dataSnapshot.getKey())) {

                        return;
                    }


                    /**
                     * validamos que tengamos el perfil
                     */
                    if (perfil == null) return;

                    /**
                     * si el estado no es 1 (disponible)
                     * no aseptamos ninguna solicitud
                     */

                    if (estadoTaxista != 1) return;

                    // The request is kept in the static field because servicioDisponible and the
                    // cancellation alerts read its sector later.
                    solicitud = dataSnapshot.getValue(Solicitud.class);

                    /**
                     * validar tipo de vehiculo
                     */

                    if (perfil.getTipoDeVehiculo() == solicitud.getTipoVehiculo()) {
                        vehiculoAceptable = true;
                    }


                    // Besides an exact match, a request of type 1 is also accepted by drivers of
                    // type 2, 212 or 3. For example, a type 1 request reaches a type 3 driver, but
                    // a type 2 request reaches only type 2 drivers.
                    if (!vehiculoAceptable && solicitud.getTipoVehiculo() == 1) {
                        if (perfil.getTipoDeVehiculo() == 2) {
                            vehiculoAceptable = true;
                        }
                        if (perfil.getTipoDeVehiculo() == 212) {
                            vehiculoAceptable = true;
                        }
                        if (perfil.getTipoDeVehiculo() == 3) {
                            vehiculoAceptable = true;
                        }


                    }

                    // vehiculoAceptable is static and shared, so it is reset to false right after
                    // a pass. Otherwise an accepted request would let the next one skip the type
                    // check.
                    if (vehiculoAceptable) {
                        vehiculoAceptable = false;
                    } else return;


                    /** validamos si la solicitud esta autorizada*/
                    if (solicitud.getEstado() == 1 || solicitud.getEstado() == 7) {
                        /*si*/

                        pause = true;

                        // Pausing before anything else means no second request can start its own
                        // distance lookup while this one is in flight.
                        keyTemporalSolicitud = dataSnapshot.getKey();
                        HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);

                        /**
                         * nuevo servicio: calculamos la distancia hasta el cliente
                         */
                        distanciaGoogleApiServer = new DistanciaGoogleApiServer(new Distancia(latLngActual.latitude, latLngActual.longitude, solicitud.getLat(), solicitud.getLng()), main);
                        // The lookup runs as an AsyncTask from the driver's current position to
                        // the pickup point. It needs latLngActual; with no fix yet, the
                        // NullPointerException is caught after pause has already been set to true.
                        distanciaGoogleApiServer.execute();


                    }


                } catch (Exception e) {

                }


            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                /**
                 * cancelado por usuario (0)
                 */



                try {
                    // Changes arrive for any request in the query, but only the one held in
                    // keyTemporalSolicitud is acted on.
                    Solicitud solicitudCancelacion = dataSnapshot.getValue(Solicitud.class);

                    /**  se anulo la solicitud
                     */
                    if (keyTemporalSolicitud != null) {

                        if (dataSnapshot.getKey().equals(keyTemporalSolicitud)) {


                            // Any change to the current request first closes its notification
                            // window, whatever the new estado is.
                            HomePrincipalTaxista.cerrarVentaNotificacion(keyTemporalSolicitud);
                            // Estado 0 clears the held key and the pause, so the listener starts
                            // accepting new requests again, and the fragment's request display is
                            // reset.
                            if (solicitudCancelacion.getEstado() == 0) {
                                /**
                                 * nueva inicializacion
                                 */
                                keyTemporalSolicitud = null;
                                HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
                                pause = false;
                                HomePrincipalTaxista.getFragmentMapaTaxista().setDefaultSolicitud();
                            }

                            /**
                             *
                             * servicio cancelado
                             */
                            if (solicitudCancelacion.getEstado() == 8 && HomePrincipalTaxista.getFragmentMapaTaxista() != null) {
                                // The cancellation alert is raised only when the fragment reports
                                // a state above 1.
                                if (HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista() > 1) {
                                    try {
                                        if (HomePrincipalTaxista.getHomePrincipal() == null) {
                                            /*si la activity es nula mostramos la notificacion*/

                                            mostrarNotificacion("Servicio cancelado", solicitud.getSector());

                                        } else {


                                            // activo starts true and only becomes the activity's
                                            // isDestroyed() value on API 18 and up. Below API 18,
                                            // the activity is treated as destroyed, so the driver
                                            // gets the notification instead of an in-app update.
                                            activo = true;

                                            if (Build.VERSION.SDK_INT >= 18)
                                                activo = HomePrincipalTaxista.getHomePrincipal().isDestroyed();


                                            // A live but minimized activity gets both the
                                            // notification and the fragment update. A foreground
                                            // one gets the fragment update and a beep only.
                                            if (!activo) {

                                                /**
                                                 * si activity esta activa verificar si en primer plano o en segundo plano
                                                 */
                                                if (HomePrincipalTaxista.isMinimizada()) {
                                                    /** si*/

                                                    mostrarNotificacion("Servicio cancelado", solicitud.getSector());
                                                    HomePrincipalTaxista.getFragmentMapaTaxista().servicioCanceladoPorUsuario();

                                                } else {
                                                    /** no*/

                                                    HomePrincipalTaxista.getFragmentMapaTaxista().servicioCanceladoPorUsuario();
                                                    soloSonido();

                                                }
                                            } else {
                                                /** la activity fue destruida */

                                                mostrarNotificacion("Servicio cancelado", solicitud.getSector());

                                            }
                                        }
                                    } catch (Exception e) {

                                        Log.e("Cacelado", "" + e.getMessage());
                                    }
                                }
                            }
                        }
                    }


                } catch (Exception e) {
                    Log.e("Cacelado", "" + e.getMessage());
                }

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    /**
     * volvemos a inicializar la solicitud
     */

    public static void restaurarSolicitud(final String key) {

        // Its own reference, so the request listener's mDatabase stays where that one was added.
        mDatabaseRestaurar = FirebaseDatabase.getInstance().getReference("solicitudes").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(key);
        // The listener stays attached until limpiar, so every later change of this request runs
        // onDataChange again.
        valueEventListener = mDatabaseRestaurar.addValueEventListener(new ValueEventListener() {
            // Fires once at once with the request's current value and again on every later change.
            // So the first call adopts the request, and later calls see pause set and go to the
            // cancellation branch.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                try {



                    /**
                     * validamos si tenemos algun servicio trabajando
                     */

                    if (servicioAsignado||pause) {

                        // Same handling as onChildChanged in inicializar: estado 0 clears the held
                        // request and resumes intake, and estado 8 alerts the driver according to
                        // whether the activity is minimized, in front or gone.
                        try {
                            Solicitud solicitudCancelacion = dataSnapshot.getValue(Solicitud.class);

                            /**  se anulo la solicitud
                             */
                            if (keyTemporalSolicitud != null) {

                                if (dataSnapshot.getKey().equals(keyTemporalSolicitud)) {


                                    HomePrincipalTaxista.cerrarVentaNotificacion(keyTemporalSolicitud);
                                    if (solicitudCancelacion.getEstado() == 0) {
                                        /**
                                         * nueva inicializacion
                                         */
                                        keyTemporalSolicitud = null;
                                        HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
                                        HomePrincipalTaxista.getFragmentMapaTaxista().setDefaultSolicitud();
                                        pause = false;


                                    }

                                    /**
                                     *
                                     * servicio cancelado
                                     */
                                    if (solicitudCancelacion.getEstado() == 8 && HomePrincipalTaxista.getFragmentMapaTaxista() != null) {
                                        if (HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista() > 1) {

                                            try {
                                                if (HomePrincipalTaxista.getHomePrincipal() == null) {
                                                    /*si la activity es nula mostramos la notificacion*/

                                                    mostrarNotificacion("Servicio cancelado", solicitud.getSector());

                                                } else {


                                                    activo = true;

                                                    if (Build.VERSION.SDK_INT >= 18)
                                                        activo = HomePrincipalTaxista.getHomePrincipal().isDestroyed();


                                                    if (!activo) {

                                                        /**
                                                         * si activity esta activa verificar si en primer plano o en segundo plano
                                                         */
                                                        if (HomePrincipalTaxista.isMinimizada()) {
                                                            /** si*/
                                                            Log.e("Minimizado", "Si");
                                                            mostrarNotificacion("Servicio cancelado", solicitud.getSector());
                                                            HomePrincipalTaxista.getFragmentMapaTaxista().servicioCanceladoPorUsuario();

                                                        } else {
                                                            /** no*/
                                                            Log.e("Minimizado", "No");
                                                            HomePrincipalTaxista.getFragmentMapaTaxista().servicioCanceladoPorUsuario();
                                                            soloSonido();

                                                        }
                                                    } else {
                                                        /** la activity fue destruida */

                                                        mostrarNotificacion("Servicio cancelado", solicitud.getSector());

                                                    }
                                                }
                                            } catch (Exception e) {

                                                Log.e("Cacelado", "" + e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }


                        } catch (Exception e) {
                            Log.e("Cacelado", "" + e.getMessage());
                        }
                        // While a request is held, this listener never reassigns it; the only
                        // changes it acts on are the cancellation states handled above.
                        return;

                    }


                    /**
                     * nueva asignacion
                     */
                    keyTemporalSolicitud = key;
                    // The restored key becomes the current request, and pause blocks new ones from
                    // the request listener while the fragment shows it.
                    HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
                    solicitud = dataSnapshot.getValue(Solicitud.class);
                    pause = true;

                    HomePrincipalTaxista.getFragmentMapaTaxista().restaurarSolicitud(solicitud);


                } catch (Exception e) {
                    Log.e("SolitudEr", "" + e.getMessage());
                }


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Scheduling the restart through AlarmManager lets the service come back about 100 ms
        // after the app's task is swiped away. FLAG_ONE_SHOT makes the PendingIntent usable for a
        // single firing.
        restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so the restart is
        // delayed if the device is asleep at that moment.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, restartServicePI);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound. Clients only start it and use its
        // static methods.
        return null;
    }

    private static void mostrarNotificacion(String temp, String mensaje) {


        try {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The lock is
            // released straight away, so the screen lights up and then follows its normal timeout.
            screenLock = ((PowerManager) main.getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");

            //Acquire the lock
            screenLock.acquire();


            //release the lock
            screenLock.release();


        } catch (Exception e) {

        }

        /**
         * sonido
         */
        try {
            // Only one beep plays at a time. The completion listener releases the player and sets
            // mp back to null, so a call that arrives mid-beep skips the sound.
            if (mp == null) {
                afd = main.getAssets().openFd("beep.mp3");

                mp = new MediaPlayer();

                // This completion listener also clears vibrador, so the next notification may
                // vibrate only after this beep has finished. The player used by soloSonido does
                // not clear it.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mpx) {

                        mpx.release();
                        mp = null;
                        vibrador = null;

                    }
                });


                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once the player has its data source, and prepare runs
                // synchronously on the calling thread before playback starts.
                afd.close();

                mp.prepare();
                mp.start();

            }

        } catch (Exception e) {
            // A beep that could not start leaves the way free for the next one.
            mp = null;
            Log.e("Archivo", "" + e.getMessage());
        }

        /**
         *       vibracion
         */

        try {
            // A non-null vibrador means a previous notification vibrated and its beep has not
            // completed yet, so the device vibrates for 1500 ms at most once per finished beep.
            if (vibrador == null) {
                vibrador = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
                vibrador.vibrate(1500);
            }


        } catch (Exception e) {

        }

        /***
         * notificacion
         *
         */

        activityNotificacion = new Intent(main, HomePrincipalTaxista.class);
        // BROUGHT_TO_FRONT with SINGLE_TOP makes a tap reuse the existing home activity when it is
        // already on top, instead of stacking a new one.
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and replaces its extras
        // on each call.
        pendingIntent = PendingIntent.getActivity(main, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

        // Creamos un objeto Notification
        notificationManager = (NotificationManager) main.getSystemService(NOTIFICATION_SERVICE);
        notification = new NotificationCompat.Builder(main)
                .setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(temp)
                .setContentText(mensaje)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build();


        // FLAG_INSISTENT repeats the notification's sound until the driver opens or dismisses it,
        // and AUTO_CANCEL removes it when tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;

        // The LED value is ARGB: fully opaque blue, blinking 2000 ms on and 2000 ms off.
        notification.ledARGB = 0xFF0000FF;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;

        notificationManager.notify(idServicio, notification);

    }

    /**
     * comprobamos si la pantalla esta encendida
     */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isScreenOn(Context context) {
        // The result goes through the static screenOn field, which is reset first, so a stale true
        // cannot leak from an earlier call.
        screenOn = false;

        // From API 20 on, the screen counts as on if any display reports a state other than
        // STATE_OFF. Dozing or unknown states also count as on. Older versions fall back to the
        // deprecated PowerManager.isScreenOn.
        if (Build.VERSION.SDK_INT >= 20) {
            dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);

            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                }
            }
        } else {
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            //noinspection deprecation
            screenOn = pm.isScreenOn();
        }
        return screenOn;
    }


    /*PETICION del service a google*/
    protected synchronized void buildGoogleApiClient() {
        // Only the LocationServices API is added. A suspended or failed connection is ignored, so
        // location then stays at whatever was last received.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        // The last known location is read first so latLngActual can be filled
                        // before the first periodic update arrives.
                        displayLocation();
                        startLocationUpdates();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .build();
    }

    protected void startLocationUpdates() {
        // Either fine or coarse permission is enough. With neither, no updates are requested, and
        // latLngActual stays null unless permisoLocation found a last location.
        boolean result = true;
        // Verificamos los permisos
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result = false;
        }


        if (result) {

            // High accuracy is requested every 10 seconds, and faster fixes are accepted down to
            // every 2 seconds when other apps cause them.
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(UPDATE_INTERVAL)
                    .setFastestInterval(FASTEST_INTERVAL);


            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Latitud y longitud actual
                    latLngActual = new LatLng(location.getLatitude(), location.getLongitude());

                    // latLngActual was just built, so this check is always true. The two branches
                    // below split on whether a position has been sent before.
                    if (latLngActual != null) {
                        try {
                            if (posicionTaxistaEnvia != null) {
                                // A new position is written only when both latitude and longitude
                                // differ from the last one sent. A move along a single axis alone
                                // sends nothing.
                                if (posicionTaxistaEnvia.getLat() != latLngActual.latitude && posicionTaxistaEnvia.getLng() != latLngActual.longitude) {
                                    // Building the position needs firebaseUser and perfil. If
                                    // either is null, the update is skipped by the surrounding
                                    // catch.
                                    unidad = firebaseUser.getEmail().split("@");
                                    posicionTaxistaEnvia = new PosicionTaxistaEnvia();
                                    posicionTaxistaEnvia.setId(firebaseUser.getUid());
                                    posicionTaxistaEnvia.setUnidad(perfil.getUnidad());
                                    posicionTaxistaEnvia.setFecha(ServerValue.TIMESTAMP);
                                    posicionTaxistaEnvia.setLat(latLngActual.latitude);
                                    posicionTaxistaEnvia.setLng(latLngActual.longitude);
                                    posicionTaxistaEnvia.setEmpresa(unidad[1]);

                                    actualizarPocision = new HashMap<>();
                                    actualizarPocision.put("lat", posicionTaxistaEnvia.getLat());
                                    actualizarPocision.put("lng", posicionTaxistaEnvia.getLng());
                                    actualizarPocision.put("tipo", perfil.getTipoDeVehiculo());
                                    actualizarPocision.put("nombre", perfil.getNombre() + " " + perfil.getApellido());


                                    try {
                                        // With the home activity and fragment present, the
                                        // fragment's state is published. Without them the driver
                                        // is shown as available (1).
                                        if (HomePrincipalTaxista.getHomePrincipal() != null && HomePrincipalTaxista.getFragmentMapaTaxista() != null) {
                                            actualizarPocision.put("estado", HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista());
                                            /**
                                             * resetear en caso de que exista un error
                                             * y quede pegado
                                             */
                                            if (HomePrincipalTaxista.getFragmentMapaTaxista().getEstadoTaxista() > 1) {

                                                // A state above 1 with no request id means the
                                                // driver is stuck in a service state, so the
                                                // activity is reset.
                                                if (HomePrincipalTaxista.getIdSolicitud() == null) {
                                                    HomePrincipalTaxista.resetear();
                                                }

                                            }
                                        } else {
                                            actualizarPocision.put("estado", 1);
                                        }
                                    } catch (Exception e) {
                                    }


                                    // ServerValue.TIMESTAMP is filled in by the database server,
                                    // so fecha does not depend on the device clock.
                                    actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
                                    FirebaseDatabase.getInstance().getReference("ultimaPosicion").child(perfil.getEmpresa()).child(perfil.getId()).updateChildren(actualizarPocision);


                                }
                            }

                            // The first fix always writes a position with estado 1, no matter what
                            // the fragment shows. Later fixes take the branch above.
                            if (posicionTaxistaEnvia == null) {
                                unidad = firebaseUser.getEmail().split("@");
                                //verificamos que no se alla iniciado aun
                                posicionTaxistaEnvia = new PosicionTaxistaEnvia();
                                posicionTaxistaEnvia.setId(firebaseUser.getUid());
                                posicionTaxistaEnvia.setUnidad(perfil.getUnidad());
                                posicionTaxistaEnvia.setFecha(ServerValue.TIMESTAMP);
                                posicionTaxistaEnvia.setLat(latLngActual.latitude);
                                posicionTaxistaEnvia.setLng(latLngActual.longitude);
                                posicionTaxistaEnvia.setEmpresa(unidad[1]);

                                actualizarPocision = new HashMap<>();
                                actualizarPocision.put("lat", posicionTaxistaEnvia.getLat());
                                actualizarPocision.put("lng", posicionTaxistaEnvia.getLng());
                                actualizarPocision.put("estado", 1);
                                actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
                                actualizarPocision.put("tipo", perfil.getTipoDeVehiculo());
                                actualizarPocision.put("nombre", perfil.getNombre() + " " + perfil.getApellido());

                                // updateChildren only changes the listed keys under
                                // ultimaPosicion/empresa/id and leaves any other fields there
                                // untouched.
                                FirebaseDatabase.getInstance().getReference("ultimaPosicion").child(perfil.getEmpresa()).child(perfil.getId()).updateChildren(actualizarPocision);
                            }
                        } catch (Exception e) {

                        }

                    }

                }
            });
        }
    }

    protected boolean permisoLocation() {
        // Verificamos los permisos
        boolean result = true;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result = false;
        }

        // getLastLocation is called even when the permission check failed. The SecurityException
        // this may throw is absorbed by the try in displayLocation.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        // The returned flag reports only the permission state. latLngActual is updated only when a
        // cached location exists.
        if (mLastLocation != null) {

            latLngActual = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
        }

        return result;
    }

    // Obteniendo la ubicacion actual
    private void displayLocation() {
        try {
            permisoLocation();
        } catch (Exception e) {

        }
    }


    /**
     * Clase para reconectar servicios
     */
    public class Reconectar extends AsyncTask<Void, Void, Void> {

        /**
         * This is the task's own correr, separate from the service field that the Running thread
         * checks.
         */
        private boolean correr;

        public Reconectar() {

            setCorrer(true);
        }

        @Override
        protected Void doInBackground(Void... params) {


            // Each pass forces a reconnect by going offline and then online, then sleeps 60
            // seconds. setCorrer(false) ends the loop after the current sleep.
            while (correr) {
                try {

                    if (FirebaseDatabase.getInstance() != null)
                        FirebaseDatabase.getInstance().goOffline();
                } catch (Exception e) {

                }
                try {
                    if (FirebaseDatabase.getInstance() != null)
                        FirebaseDatabase.getInstance().goOnline();
                } catch (Exception e) {

                }

                try {
                    Thread.sleep(60000);
                } catch (Exception e) {
                }
            }

            return null;

        }

        @Override
        protected void onCancelled() {

            // cancel(true) interrupts the worker thread, which ends the sleep early. The loop
            // still only exits once correr is false.
            if (getStatus() != Status.FINISHED) {
                cancel(true);
            }
        }

        public boolean isCorrer() {
            return correr;
        }

        public void setCorrer(boolean correr) {
            this.correr = correr;
        }

    }


    /**
     * Runnable that calls System.gc() every 60 seconds while the service's correr flag is true and
     * a location is known.
     */
    private final class Running implements Runnable {


        /**
         * mientras corre, cada 60 segundos
         * libera memoria si ya hay ubicacion
         */

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void run() {

            // wait needs the object's monitor, which is why the loop runs inside
            // synchronized(this). Nothing in the class calls notify, so each wait lasts the full
            // 60 seconds.
            synchronized (this) {

                while (correr) {

                    if (latLngActual != null) {
                        try {


                            System.gc();

                            wait(60000);


                        } catch (Exception ex) {
                        }
                    }
                }


            }
        }
    }

    /**
     * Shared scratch flag for the vehicle-type check in inicializar. It is reset after each
     * accepted request so it never carries over.
     */
    private static boolean vehiculoAceptable = false;


    private static DataBaseLocal dataBaseLocal;


    /**
     * Kept so limpiar and cerrarApp can detach the request listener before inicializar adds a
     * fresh one.
     */
    private static ChildEventListener valueEventListenerSolicitud;
    private static ValueEventListener valueEventListener;
    private static Query queryEmpresaValor, queryEstado1, queryFecha2, queryFecha3, queryEmpresa;


    public static Configuracion getConfiguracion() {

        return configuracion;
    }

    public static LatLng getLatLngActual() {
        return latLngActual;
    }

    /**
     * Request keys the driver has declined. inicializar's onChildAdded ignores these until
     * limpiarColas clears the map. The key doubles as the value.
     */
    private static HashMap<String, String> listadoNegro;
    private static DistanciaGoogleApiServer distanciaGoogleApiServer;


    private static float[] resultado;
    private static DecimalFormat df;
    /**
     * Last computed distance to a personal service in kilometers, rounded to one decimal. Static,
     * so it keeps its value between offers.
     */
    private static float floatCerca;


    private static Configuracion configuracion;


    private static JSONObject jsonObjectConfiguracion;




    /**
     * Key of the request currently offered or being worked. Cancellation handling compares
     * incoming changes against it, and the notifiServicios and solicitudes writes use it as a path
     * segment.
     */
    private static String keyTemporalSolicitud;

    /**
     * nuevo metodo para limpiar la cola
     *
     */

    public static void limpiarColas() {

        // Clearing the blacklist lets previously declined requests be offered again. Only the
        // current key is removed from the personal-service queue.
        listadoNegro.clear();
        try {
            /**
             * borramos cola temporal
             */
            colaServicios.remove(keyTemporalSolicitud);


        } catch (Exception e) {

        }


    }

    /**
     * colocamos ID en la lista negra
     * No estamos detras de un servicio
     * con ese id, para no asignarlo jamas
     */

    public static void listaNegra() {
        try {
            // HashMap accepts a null key, so with no current request this adds a null entry. That
            // entry never matches a real key.
            listadoNegro.put(keyTemporalSolicitud, keyTemporalSolicitud);
        } catch (Exception e) {
        }
        try {
            colaServicios.remove(keyTemporalSolicitud);
        } catch (Exception e) {
            Log.e("ServicioErrEl", "" + e.getMessage());
        }

    }

    /**
     * *
     * Enviamos el estado al usuario
     * TAB cliente
     * ramal clientes
     *
     */

    private static HashMap<String, Object> actividades;


    /**
     * Reads the map marker's position before the try, so a missing marker throws to the caller
     * before any write is made.
     */
    public static void enviarEstadoAlCliente(final int estado) {


        double latitude = HomePrincipalTaxista.getGetMoTaxista().getPosition().latitude;
        double longitude = HomePrincipalTaxista.getGetMoTaxista().getPosition().longitude;

        try {


            actualizarValor = new HashMap<>();
            actualizarValor.put("estado", estado);
            // Only the estado child of solicitudes/company/key is changed. solicitud and
            // keyTemporalSolicitud must both be set, or the write is skipped by the catch.
            FirebaseDatabase.getInstance().getReference("solicitudes").child(solicitud.getEmpresa()).child(keyTemporalSolicitud).updateChildren(actualizarValor).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {

                    // The fragment's state button is only enabled after the server confirms the
                    // write, so a failed write leaves the button blocked and shows an error
                    // instead.
                    if (task.isSuccessful()) {
                        try {
                            HomePrincipalTaxista.getFragmentMapaTaxista().habilitarBtnEstado(estado);
                        } catch (Exception e) {

                        }

                        /**
                         * limpiamos el servicio anterior
                         del sistema
                         */


                        if (estado == 6) {
                            // States 6 and 7 both reset the driver's actividades entry to no
                            // request (estadoSolicitud 0, idSolicitud "0").
                            try {
                                actividades = new HashMap<>();
                                actividades.put("estadoSolicitud", 0);
                                actividades.put("idSolicitud", "0");
                                actividades.put("fecha", ServerValue.TIMESTAMP);
                                FirebaseDatabase.getInstance().getReference("actividades").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(firebaseUser.getUid()).updateChildren(actividades);
                            } catch (Exception e) {

                            }


                        }
                        if (estado == 7) {
                            actividades = new HashMap<>();
                            actividades.put("estadoSolicitud", 0);
                            actividades.put("idSolicitud", "0");
                            actividades.put("fecha", ServerValue.TIMESTAMP);
                            FirebaseDatabase.getInstance().getReference("actividades").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(firebaseUser.getUid()).updateChildren(actividades);

                            /**
                             *  inicualizamos
                             */
                            keyTemporalSolicitud = null;
                            // Only state 7 ends the service on the device: it clears the held key
                            // and re-attaches the request listener from the current instant.
                            HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
                            pause = false;
                            limpiar();
                            inicializar(0);
                        }
                    } else {
                        // A completed but failed task reports through btnEstadoError here. The
                        // failure listener below makes the same call.
                        try {
                            HomePrincipalTaxista.getFragmentMapaTaxista().btnEstadoError();
                        } catch (Exception e) {

                        }
                    }

                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    try {
                        HomePrincipalTaxista.getFragmentMapaTaxista().btnEstadoError();
                    } catch (Exception ex) {

                    }
                }
            });

        } catch (Exception e) {

        }


    }

    /**
     * Writes the same idle actividades record as states 6 and 7 of enviarEstadoAlCliente, without
     * touching the request or the listeners.
     */
    public static void setActividades() {
        actividades = new HashMap<>();
        actividades.put("estadoSolicitud", 0);
        actividades.put("idSolicitud", "0");
        actividades.put("fecha", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference("actividades").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(firebaseUser.getUid()).updateChildren(actividades);
    }


    /**
     * enviar chat
     */
    public static void enviarChat(JSONObject jsonChat) {

    }


    /**
     * controlamos si la aplicacion detecta el servidor
     */

    private void estadoConexion(boolean estado) {

        // Starts the Running thread when the connection is reported as lost, and only if no
        // earlier thread is still alive, so at most one runs at a time.
        if (!estado) {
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
     * servicio disponible
     * notificacion minimizada o nueva servicio
     * solicitar crear servicio remoto
     * recibimos la nueva solicitud
     */

    public static void servicioDisponible() {

        /**
         * creamos valor para que verifique el servicio la central
         *
         */
        try {
            // Adds this driver, with name, photo, vehicle type and unit, under notifiServicios for
            // the current request with estado 1. This needs perfil and keyTemporalSolicitud;
            // otherwise the write is skipped.
            actividades = new HashMap<>();
            actividades.put("chofer", perfil.getNombre() + " " + perfil.getApellido());
            actividades.put("foto", perfil.getUrlFoto());
            actividades.put("tipoVehiculo", perfil.getTipoDeVehiculo());
            actividades.put("unidad", perfil.getUnidad());
            actividades.put("fecha", ServerValue.TIMESTAMP);
            actividades.put("estado", 1);
            FirebaseDatabase.getInstance().getReference("notifiServicios").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(keyTemporalSolicitud).child(firebaseUser.getUid()).updateChildren(actividades);
        } catch (Exception e) {

        }


        //verificamos si la app esta en primer plano

        try {
            // No activity means a system notification. A live activity gets the request in its
            // fragment, plus a notification if minimized or a beep if in front. A destroyed
            // activity gets the notification.
            if (HomePrincipalTaxista.getHomePrincipal() == null) {
                /*si la activity es nula mostramos la notificacion*/

                mostrarNotificacion("Nuevo servicio", solicitud.getSector());
            } else {

                if (!HomePrincipalTaxista.getHomePrincipal().isDestroyed()) {

                    /**
                     * si activity esta activa verificar si en primer plano o en segundo plano
                     */
                    if (HomePrincipalTaxista.isMinimizada()) {
                        /** si*/

                        mostrarNotificacion("Nuevo servicio", solicitud.getSector());
                        HomePrincipalTaxista.getFragmentMapaTaxista().nuevoServicio(solicitud);
                    } else {
                        /** no*/
                        HomePrincipalTaxista.getFragmentMapaTaxista().nuevoServicio(solicitud);
                        soloSonido();

                    }


                } else {
                    mostrarNotificacion("Nuevo servicio", solicitud.getSector());
                }

            }


        } catch (Exception e) {

        }

    }

    /**
     * Plays the beep asset once, without vibration or notification. It is skipped while any beep
     * is still playing because mp is not yet null.
     */
    private static void soloSonido() {
        try {
            if (mp == null) {
                afd = main.getAssets().openFd("beep.mp3");

                mp = new MediaPlayer();

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mpx) {

                        mpx.release();
                        mp = null;

                    }
                });


                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();

                mp.prepare();
                mp.start();

            }

        } catch (Exception e) {
            mp = null;
        }

    }


    /**
     * Used only by onTaskRemoved to schedule the service's own restart.
     */
    private AlarmManager alarmService;
    private Intent restartService;
    private PendingIntent restartServicePI;

    /**
     * aseptar nuevo servicio
     * ponemos nuevamente en servicio
     */
    public static void recibirNuevoServicio(int tiempo) {

        try {
            actividades = new HashMap<>();
            actividades.put("estado", 0);
            // Sets this driver's notifiServicios entry for the current request back to estado 0
            // before the key is cleared, because the path needs the key.
            FirebaseDatabase.getInstance().getReference("notifiServicios").child(main.getResources().getString(R.string.empresa).replace(".com", "")).child(keyTemporalSolicitud).child(firebaseUser.getUid()).updateChildren(actividades);
        } catch (Exception e) {

        }


        /**
         * nueva inicializacion
         */
        keyTemporalSolicitud = null;
        // Clears every intake block (held key, pause, assigned flag) and makes the driver
        // available, so the re-attached listener can deliver requests again.
        HomePrincipalTaxista.setIdSolicitud(keyTemporalSolicitud);
        pause = false;
        servicioAsignado = false;


        estadoTaxista = 1;


        // Publishes the available state with a server timestamp. This line needs perfil and throws
        // to the caller if it is null, since it is not wrapped in a try.
        actualizarPocision = new HashMap<>();
        actualizarPocision.put("estado", 1);
        actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
        actualizarPocision.put("tipo", perfil.getTipoDeVehiculo());
        actualizarPocision.put("nombre", perfil.getNombre() + " " + perfil.getApellido());
        FirebaseDatabase.getInstance().getReference("ultimaPosicion").child(perfil.getEmpresa()).child(perfil.getId()).updateChildren(actualizarPocision);
        // actualizar base de datos estado 1
        limpiar();

        // Re-attaching with a positive tiempo replays requests from the last tiempo seconds. Keys
        // in listadoNegro stay ignored.
        inicializar(tiempo);


    }


    /**
     * Updates the local state that gates intake and publishes it under ultimaPosicion. Any value
     * other than 1 stops new requests from being accepted.
     */
    public static void estadoBoton(int estado) {

        /**
         * asignar el nuevo estado del taxista
         */

        estadoTaxista = estado;

        actualizarPocision = new HashMap<>();
        actualizarPocision.put("estado", estado);
        actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
        actualizarPocision.put("tipo", perfil.getTipoDeVehiculo());
        actualizarPocision.put("nombre", perfil.getNombre() + " " + perfil.getApellido());
        FirebaseDatabase.getInstance().getReference("ultimaPosicion").child(perfil.getEmpresa()).child(perfil.getId()).updateChildren(actualizarPocision);

    }

    public static void setPause(boolean estadoPausa) {
        // Resuming intake also forgets the held request, so cancellation handling no longer
        // matches any key.
        if (!estadoPausa)
            keyTemporalSolicitud = null;
        pause = estadoPausa;
    }

    /**
     * Resets the intake flags and detaches both request listeners, then clears stored chat
     * messages in the local database. This is the required step before inicializar, so listeners
     * are not stacked.
     */
    public static void limpiar() {

        servicioAsignado = false;
        pause = false;

        // The listener is removed through the same fields that stored it, and each field is nulled
        // afterwards so a second call does nothing.
        if (valueEventListenerSolicitud != null && mDatabase != null) {
            mDatabase.removeEventListener(valueEventListenerSolicitud);
            valueEventListenerSolicitud = null;

        }
        mDatabase = null;

        if (valueEventListener != null && mDatabaseRestaurar != null) {
            mDatabaseRestaurar.removeEventListener(valueEventListener);
            valueEventListener = null;

        }
        try {

            // The local database is opened, cleared and closed in that order. The close sits in
            // finally with its own try, because dataBaseLocal may not have opened or may still be
            // null.
            dataBaseLocal = new DataBaseLocal(main);

            dataBaseLocal.abrir();
            dataBaseLocal.limpiarMensajes();
        } catch (Exception e) {

        } finally {
            try {

                dataBaseLocal.cerrar();
            } catch (Exception ex) {

            }

        }

    }


    /**
     * Publishes estado 0 (off duty) and detaches the request listener from both the reference and
     * the query. Each part has its own try, so a missing profile does not stop the detaching.
     */
    public static void cerrarApp() {

        try {
            actualizarPocision = new HashMap<>();
            actualizarPocision.put("estado", 0);
            actualizarPocision.put("fecha", ServerValue.TIMESTAMP);
            actualizarPocision.put("tipo", perfil.getTipoDeVehiculo());
            actualizarPocision.put("nombre", perfil.getNombre() + " " + perfil.getApellido());
            FirebaseDatabase.getInstance().getReference("ultimaPosicion").child(perfil.getEmpresa()).child(perfil.getId()).updateChildren(actualizarPocision);

            if (valueEventListenerSolicitud != null) {
                mDatabase.removeEventListener(valueEventListenerSolicitud);
            }
        } catch (Exception e) {

        }
        try {
            if (queryFecha2 != null) {
                queryFecha2.removeEventListener(valueEventListenerSolicitud);
            }
        } catch (Exception e) {

        }


    }


    public static RegistroTaxista getPerfil() {
        return perfil;
    }


    @Override
    public void onDestroy() {


        super.onDestroy();
        // The client is disconnected after super.onDestroy, which also stops location updates.
        // firebaseUser is cleared so later static calls that need it fail inside their try blocks.
        mGoogleApiClient.disconnect();
        firebaseUser = null;


        //limpiamos la cache
        try {
            // Deletes the app's cache directory through main, which still points to this instance.
            deleteCache(main);
        } catch (Exception e) {
        }


    }


    /**limpiamos cache**/
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth first: each child must be removed before its directory can be. The first
     * failure returns false at once and leaves the rest in place. A null or nonexistent path
     * returns false.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            // dir.list() may return null on an I/O error, which would throw here. deleteCache
            // catches that.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Empties the personal-service slot so the next offer added in servPersonal can be evaluated.
     */
    public static void setServicioPersonalizado() {
        servicioPersonalizado = null;
    }

    /**
     * Marks a request as assigned and paused, so inicializar ignores new requests and
     * restaurarSolicitud only handles cancellation of this key.
     */
    public static void setKeyTemporalSolicitud(String key) {
        keyTemporalSolicitud = key;
        servicioAsignado = true;
        pause = true;


    }
    /**
     * Replaces the request whose sector servicioDisponible and the cancellation alerts show, and
     * whose empresa enviarEstadoAlCliente writes to.
     */
    public static void setSolicitud(Solicitud serv) {
        solicitud = serv;

    }

}
