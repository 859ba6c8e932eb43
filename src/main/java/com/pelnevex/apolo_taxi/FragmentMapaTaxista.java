/*
 * Runs the driver's map screen for one taxi trip, from an incoming offer through to the rating of
 * the client. nuevoServicio shows an offer with a one-minute timeout. Accepting it runs
 * aceptarSolicitud, which rechecks the request in Firebase Realtime Database and claims it only
 * when this driver's response is the first one listed. After that, btnEstado taps and
 * habilitarBtnEstado move estadoTaxista through stages 2 to 5, and restaurarSolicitud can rebuild
 * any stage from a stored request. servicioFinalizado and tarifarioKMyDistancia then price the
 * trip and write the invoice. The methods share the current solicitud, estadoTaxista, the static
 * client marker and route, and the timer tasks; setHomePrincipalTaxista must run before
 * onCreateView because nearly every listener and UI update goes through that host.
 */
package com.pelnevex.apolo_taxi;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.HashMap;

import modelo.DataBaseLocal;
import modelo.Distancia;
import modelo.Factura;
import modelo.MensajeChat;
import modelo.MontoTarifario;
import modelo.PerfilCliente;
import modelo.RespuestaSolicitud;
import modelo.RespuestaSolicitudEnvia;
import modelo.ServicioPersonalizado;
import modelo.Solicitud;

import servicio.FirebaseServicioTaxista;

import servidor.KmYtiempo;
import servidor.MarcarPuntosDinamico;
import servidor.TarifarioAsyntask;

public class FragmentMapaTaxista extends Fragment {

    private Fragment mapa;
    private FragmentMapaTaxista main;
    private HomePrincipalTaxista homePrincipalTaxista;
    protected LayoutInflater padre;
    protected ViewGroup viewGroupPadre;
    private TextView kmTarifa;
    private TextView lblEstatus;
    private TextView txtTiempo;
    private TextView txtParada;
    private TextView txtDireccion;
    private TextView txtMonto;
    private TextView lblMensaje;
    private TextView lblBordeEstilo;
    private TextView txtTMetro;
    private TextView txtSector;
    /**
     * Static, so the inflated layout outlives a single fragment instance. onCreateView detaches it
     * from its previous parent before inflating a fresh one, because a view can belong to only one
     * parent.
     */
    private static View rootView;
    private ImageView imgViwMenu;
    private ImageView btnTarjeta;
    private ImageView btnEfectivo;
    private ImageView imgNuevoMensaje;
    private ImageView imgEstrellaCal1;
    private ImageView imgEstrellaCal2;
    private ImageView imgEstrellaCal3;
    private ImageView imgEstrellaCal4;
    private ImageView imgEstrellaCal5;
    private Button btnEstado;
    private Button btnParada;
    private Button btnConfirmar;
    private Button btnEnviar;
    private Button btnAceptarTarifario;
    private Button btnAceptarAlerta;
    private Button btnAceptarRelevo;
    private Button btnRechazarServicio;
    private Button btnCancelarRelevo;
    private EditText txtNotaCalificacion;
    private LinearLayout lyoutKilometaje;
    private LinearLayout lyout_cliente_recibido;
    private LinearLayout lyoutIcoChatClte;
    private LinearLayout lyoutIcollamarClte;
    private LinearLayout lyoutParada;
    private LinearLayout lyoutTMetro;
    private LinearLayout lyoutCalificacion;
    private LinearLayout lyoutOpciones;
    private LinearLayout lyoutIcoRelevo;
    private LinearLayout lyoutServicioFinalizado;
    private RelativeLayout lyout_nuevo_servicio;
    private ImageButton btnGps,btnMasOpciones,btnAceptarServicio;
    private TextView txtUnidad,txtNombreTaxista,txtKmRecorrido,txtTiempoRecorrido,txtParadaRecorrida,txtFacturado
            ,txtDescontado,txtMontoTotal,txtKm;
    /**
     * Static client marker and route, shared by every instance of the fragment. A null
     * getMoCliente tells setLyoutCliente and restaurarSolicitud to draw the marker and start a
     * route. The rating send, the cancel notice and the switch to the destination route clear all
     * four fields.
     */
    private static Marker getMoCliente;
    private static MarkerOptions moCliente;
    private static Polyline polyline;
    private static PolylineOptions polylineOptions;
    /**
     * Pickup (A) and destination (B) markers, present only once the trip has a destination. A
     * non-null getMarketPuntoB makes gpsGoogle navigate to the destination instead of the pickup
     * point.
     */
    private Marker getMarkerTaxistaTemp,getMarketPuntoA,getMarketPuntoB;
    private MarkerOptions markerTaxistaTemp,markerOptionsPuntoA,markerOptionsPuntoB;
    private MarcarPuntosDinamico marcarPuntosDinamico;
    /**
     * Each dialog field doubles as an is-showing flag. It is null-checked before a dialog is built
     * and set back to null by the dismiss listener, so at most one dialog of each kind is on
     * screen. dialogViewRelevo is shared by the call prompt and the relief prompt, so only one of
     * the two can be open at a time.
     */
    private Dialog dialogTarifario,dialogViewXmlAlerta,dialogCerrarTarifa,dialogViewRelevo;
    private View viewXmlTarifario,viewXmlAlerta,viewRelevo;
    private ViewGroup parent;
    /**
     * estadoTaxista holds the trip stage: 1 idle, 2 accepted, and 3 to 5 the later stages set by
     * habilitarBtnEstado and restaurarSolicitud. tiempoVerificacion and bTiempoVerificacion drive
     * the short wait loop in aceptarSolicitud. calificacion is the 1 to 5 star rating that
     * btnEnviar sends.
     */
    private int tiempoVerificacion,estadoTaxista,calificacion;
    private boolean bTiempoVerificacion;
    private RespuestaSolicitud respuestaSolicitud;
    /**
     * The current request, null whenever the screen is idle. solicitudVerificar holds the fresh
     * copy read back from the database while acceptance is being checked.
     */
    private Solicitud solicitud,solicitudVerificar;
    private MensajeChat mensajeChat;
    private RespuestaSolicitudEnvia respuestaSolicitudEnvia;
    private DatabaseReference mDatabaseEnviarResp;
    private DatabaseReference mDatabaseVerificar;
    private DatabaseReference mDatabaseTarifario;
    private DatabaseReference mDatabaseChat;
    private DatabaseReference mDatabaseCliente;
    private DatabaseReference mDatabaseFactura;
    private DatabaseReference mDatabaseCalificacion;
    private DatabaseReference mDatabaseParada;
    private ChildEventListener childEventListenerChat;
    private ValueEventListener valueEventListenerFactura;
    private ChildEventListener childEventListenerTarifario;
    private String keyRespuesta,empresa,keyFactura,keyCalificacion,keyParada;
    private Intent intentChat;
    private static int unidad;
    private PerfilCliente perfilCliente;
    private Bundle extras;
    private static DisplayManager dm;
    private static PowerManager pm;
    private static PowerManager.WakeLock screenLock;
    private static boolean screenOn;
    private DecimalFormat df;
    private Vibrator vibrador;
    private NotificationManager notificationManager;
    private AssetFileDescriptor afd;
    private CharSequence notiTitulo,notiContenido,notiTemp;
    private Notification notification;
    private Intent mapIntent,activityNotificacion;
    private PendingIntent pendingIntent;
    private MediaPlayer mp;
    private ProgressDialog progressDialogPago;
    private HashMap<String,Object> envioDeCalificacion;
    private HashMap<String,Object> hpFactura;
    private HashMap<String,Object> actualizarValor;
    private HashMap<String,Object> hpParada;
    private HashMap<String,Object> actividades;
    private Factura factura;
    /**
     * Pricing values kept between the Firebase callbacks of tarifarioKMyDistancia. kmRecorrido is
     * in kilometres with at most one decimal, calculo is the fare before rounding and stop
     * charges, and cantidadParada is the number of recorded stops.
     */
    private long cantidadParada;
    private double kmRecorrido,calculo,precioBase,precioStand;
    private float calcularTarifa;
    private MontoTarifario montoTarifario;
    private DataBaseLocal dataBaseLocal;
    /**
     * tiempoEnServicio is the HH:MM:SS service time taken from the service timer when the trip
     * ends, stored as the invoice duration and shown in the summary. duracionKm keeps the duration
     * passed into tarifarioKMyDistancia.
     */
    private String tiempoEnServicio,duracionKm;
    /**
     * tiempoEspera is the accumulated stop time as HH:MM:SS. AsynTaskParada writes it every
     * second; it is read when a stop resumes and stored with each recorded stop.
     */
    private String tiempoString,tiempoEspera;
    private Uri gmmIntentUri;
    /**
     * End coordinates used to price the trip. They stay 0 when neither the taxi marker nor the
     * service's last position can be read.
     */
    private double latFin=0,lngFin=0;
    /**
     * The fare watchdog and the one-minute offer timeout are kept as fields so that any path that
     * leaves the screen can stop them.
     */
    private AsyntaskTiempoTarifario asyntaskTiempoTarifario;
    private TiempoNuevoServicio tiempoNuevoServicio;
    private ImageView carrito1,carrito2,carrito3,carrito4,carrito5;
    private TextView punto1,punto2,punto3,punto4,punto5,linea1,linea2,linea3,linea4,linea5,lblRecogerDestino;
    private boolean permiso=false;
    private Animation animation;
    /**
     * Only one of these two timers runs during a trip. Parada stops the service timer and starts
     * the stop timer, and Continuar does the reverse.
     */
    private AsynTaskParada asynTaskParada;
    private AsynTaskTiempoServicio asynTaskTiempoServicio;


    /**
     * Builds or reuses the layout, finds every view and wires all click listeners; the trip logic
     * lives in the methods those listeners call. estadoTaxista and calificacion start at 1 each
     * time the view is created.
     */
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState){
        main = this;
        padre = inflater;
        viewGroupPadre = container;
        estadoTaxista = 1;
        calificacion = 1;
        // A reused static view that is still attached to an earlier container must be removed
        // first, because adding a view that already has a parent throws.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        // If inflation throws, rootView keeps its earlier value and the lookups below run against
        // that view.
        try {
            rootView = inflater.inflate(R.layout.activity_maps_taxista, container, false);
        } catch (Exception e) {
        }

        // empresa is the company string resource with ".com" removed. It is used as a key in
        // Firebase paths, and Realtime Database keys may not contain a dot. It is set only when
        // the host was attached before this call.
        if (homePrincipalTaxista != null) {
            empresa = homePrincipalTaxista.getResources().getString(R.string.empresa).replace(".com","");
        }

        btnTarjeta = (ImageView) rootView.findViewById(R.id.btnTarjeta);
        btnEfectivo = (ImageView) rootView.findViewById(R.id.btnEfectivo);
        imgNuevoMensaje = (ImageView) rootView.findViewById(R.id.imgNuevoMensaje);
        // Tapping the new-message badge opens the trip chat. Canal "servicios" and subCanal the
        // request id name the thread, and the flags bring an existing chat screen forward instead
        // of stacking another. The badge and the host's notifications are cleared afterwards.
        imgNuevoMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intentChat = new Intent(homePrincipalTaxista, ActivityChat.class);
                intentChat.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                extras = new Bundle();
                extras.putString("canal", "servicios");
                extras.putString("subCanal", HomePrincipalTaxista.getIdSolicitud());
                intentChat.putExtras(extras);
                startActivity(intentChat);
                imgNuevoMensaje.setVisibility(View.INVISIBLE);
                HomePrincipalTaxista.eliminarNotificaciones();
            }
        });
        txtTMetro = (TextView) rootView.findViewById(R.id.txtTMetro);
        lyoutTMetro = (LinearLayout) rootView.findViewById(R.id.lyoutTMetro);

        lyoutIcoChatClte = (LinearLayout) rootView.findViewById(R.id.lyoutIcoChatClte);
        // Same chat launch from the options panel. The panel is first collapsed through the toggle
        // button's own handler, then the badge is hidden.
        lyoutIcoChatClte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnMasOpciones.callOnClick();
                imgNuevoMensaje.setVisibility(View.INVISIBLE);
                intentChat = new Intent(homePrincipalTaxista, ActivityChat.class);
                intentChat.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                extras = new Bundle();
                extras.putString("canal", "servicios");
                extras.putString("subCanal", HomePrincipalTaxista.getIdSolicitud());
                intentChat.putExtras(extras);
                startActivity(intentChat);
            }
        });

        lyoutIcollamarClte = (LinearLayout) rootView.findViewById(R.id.lyoutIcollamarClte);
        // Asks for confirmation before phoning the client. The dialog is built on the UI thread
        // and only when dialogViewRelevo is null, so repeated taps open a single prompt.
        lyoutIcollamarClte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homePrincipalTaxista.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogViewRelevo == null) {
                            viewRelevo = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);

                            lblMensaje = (TextView) viewRelevo.findViewById(R.id.lblMensaje);
                            lblMensaje.setText("Desea continuar con la llamada?");
                            btnAceptarRelevo = (Button) viewRelevo.findViewById(R.id.btnAceptar);
                            btnAceptarRelevo.setText("Si");
                            btnAceptarRelevo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogViewRelevo.dismiss();
                                    btnMasOpciones.callOnClick();
                                    try {
                                        // The client's number is stripped of dashes, dots and
                                        // spaces, so "12-34 5.6" dials 123456. ACTION_CALL needs
                                        // the CALL_PHONE permission. A missing permission, or a
                                        // client profile that never loaded, ends in the empty
                                        // catch and no call is made.
                                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" +
                                                perfilCliente.getTelefono().replace("-", "").replace(".", "").replace(" ", ""))));
                                    } catch (Exception e) {}
                                }
                            });

                            btnCancelarRelevo = (Button) viewRelevo.findViewById(R.id.btnCancelar);
                            btnCancelarRelevo.setText("No");
                            btnCancelarRelevo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogViewRelevo.dismiss();
                                }
                            });

                            dialogViewRelevo = new Dialog(homePrincipalTaxista, R.style.alert_solicitud);
                            dialogViewRelevo.setContentView(viewRelevo);
                            dialogViewRelevo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            dialogViewRelevo.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                            dialogViewRelevo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialogViewRelevo = null;
                                }
                            });
                            dialogViewRelevo.setCancelable(false);
                            dialogViewRelevo.show();
                        }
                    }
                });
            }
        });

        lblEstatus = (TextView) rootView.findViewById(R.id.lblEstatus);
        lyoutKilometaje = (LinearLayout) rootView.findViewById(R.id.lyoutKilometaje);
        lyoutParada = (LinearLayout) rootView.findViewById(R.id.lyoutParada);
        lblBordeEstilo = (TextView) rootView.findViewById(R.id.lblBordeEstilo);
        txtParada = (TextView) rootView.findViewById(R.id.txtParada);
        btnParada = (Button) rootView.findViewById(R.id.btnParada);
        // Toggles between a stop and driving, chosen by the button label. Pressing Parada stops
        // the service timer and starts the stop timer. Pressing Continuar stops the stop timer,
        // resumes the service timer and records the stop in Firebase. Any failure, such as a timer
        // field that is still null, is swallowed by the catch.
        btnParada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (btnParada.getText().toString().toLowerCase().equals("parada")) {
                        btnParada.setText("Continuar");

                        // setCorrer(false) is what ends the timer loop. cancel(true) only
                        // interrupts its current one-second sleep, and the loop catches that
                        // interruption.
                        asynTaskTiempoServicio.setCorrer(false);
                        asynTaskTiempoServicio.cancel(true);
                        asynTaskTiempoServicio = null;

                        // The stop timer resumes from tiempoEspera, so stop time accumulates over
                        // the whole trip. After a first stop of 00:02:10 and a second stop of one
                        // minute, tiempoEspera reads 00:03:10. tiempoEspera must already hold an
                        // HH:MM:SS value; habilitarBtnEstado and restaurarSolicitud set it to
                        // 00:00:00 when the service starts.
                        asynTaskParada = new AsynTaskParada();
                        asynTaskParada.setHora(Integer.parseInt(tiempoEspera.split(":")[0]));
                        asynTaskParada.setMin(Integer.parseInt(tiempoEspera.split(":")[1]));
                        asynTaskParada.setSeg(Integer.parseInt(tiempoEspera.split(":")[2]));

                        // THREAD_POOL_EXECUTOR lets this timer run alongside the other AsyncTasks
                        // in this class instead of waiting behind them on the default serial
                        // executor.
                        asynTaskParada.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        btnParada.setText("Parada");

                        asynTaskParada.setCorrer(false);
                        asynTaskParada.cancel(true);
                        asynTaskParada = null;

                        // The service timer restarts from the txtParada text. That label is
                        // written only by this timer and stays frozen during the stop, so driving
                        // time carries on from where it paused.
                        asynTaskTiempoServicio = new AsynTaskTiempoServicio();
                        asynTaskTiempoServicio.setLblTiempoParada(txtParada);
                        asynTaskTiempoServicio.setHora(Integer.parseInt(txtParada.getText().toString().split(":")[0]));
                        asynTaskTiempoServicio.setMin(Integer.parseInt(txtParada.getText().toString().split(":")[1]));
                        asynTaskTiempoServicio.setSeg(Integer.parseInt(txtParada.getText().toString().split(":")[2]));
                        asynTaskTiempoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        // Each finished stop becomes a child under paradas/empresa/request id,
                        // holding the accumulated stop time, the current position and a server
                        // timestamp. tarifarioKMyDistancia later counts these children to add the
                        // stop charge.
                        mDatabaseParada = FirebaseDatabase.getInstance().getReference("paradas").child(empresa);
                        keyParada = mDatabaseParada.push().getKey();

                        hpParada = new HashMap<>();
                        hpParada.put("tiempo", tiempoEspera);
                        hpParada.put("lat", HomePrincipalTaxista.getLatLngActual().latitude);
                        hpParada.put("lng", HomePrincipalTaxista.getLatLngActual().longitude);
                        hpParada.put("hora", ServerValue.TIMESTAMP);

                        mDatabaseParada.child(HomePrincipalTaxista.getIdSolicitud()).child(keyParada).setValue(hpParada);
                    }
                }catch (Exception e){}
            }
        });
        lblRecogerDestino = (TextView) rootView.findViewById(R.id.lblRecogerDestino);
        // Everything from here to the end of onCreateView sits in one try block. An exception at
        // any step ends the block there, and the views found after that point are left unbound.
        try{
            linea1 = (TextView) rootView.findViewById(R.id.linea1);
            linea2 = (TextView) rootView.findViewById(R.id.linea2);
            linea3 = (TextView) rootView.findViewById(R.id.linea3);
            linea4 = (TextView) rootView.findViewById(R.id.linea4);
            linea5 = (TextView) rootView.findViewById(R.id.linea5);
            punto1 = (TextView) rootView.findViewById(R.id.punto1);
            punto2 = (TextView) rootView.findViewById(R.id.punto2);
            punto3 = (TextView) rootView.findViewById(R.id.punto3);
            punto4 = (TextView) rootView.findViewById(R.id.punto4);
            punto5 = (TextView) rootView.findViewById(R.id.punto5);
            carrito1 = (ImageView) rootView.findViewById(R.id.carro1);
            carrito2 = (ImageView) rootView.findViewById(R.id.carro2);
            carrito3 = (ImageView) rootView.findViewById(R.id.carro3);
            carrito4 = (ImageView) rootView.findViewById(R.id.carro4);
            carrito5 = (ImageView) rootView.findViewById(R.id.carro5);
            imgEstrellaCal1 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal1);
            // Star n sets the rating to n, fills stars 2 to n and empties the rest. The first
            // star's image is never changed, so the lowest rating is 1. Below API 16 the image is
            // set through getDrawable; on newer versions it is set by resource id. Choosing star 1
            // empties stars 2 to 5.
            imgEstrellaCal1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificacion = 1;
                    try {
                        if (Build.VERSION.SDK_INT < 16) {
                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        } else {
                            imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_vacia);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            imgEstrellaCal2 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal2);
            imgEstrellaCal2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificacion = 2;
                    try {
                        if (Build.VERSION.SDK_INT < 16) {
                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        } else {
                            imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_vacia);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            imgEstrellaCal3 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal3);
            imgEstrellaCal3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificacion = 3;
                    try {
                        if (Build.VERSION.SDK_INT < 16) {
                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        } else {
                            imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_vacia);
                            imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_vacia);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            imgEstrellaCal4 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal4);
            imgEstrellaCal4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificacion = 4;
                    try {
                        if (Build.VERSION.SDK_INT < 16) {
                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        } else {
                            imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_vacia);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            imgEstrellaCal5 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal5);
            imgEstrellaCal5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calificacion = 5;
                    try {
                        if (Build.VERSION.SDK_INT < 16) {
                            imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                            imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_llena));
                        } else {
                            imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_llena);
                            imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_llena);
                        }
                    } catch (Exception e) {
                    }
                }
            });

            txtUnidad = (TextView) rootView.findViewById(R.id.txtUnidad);
            // The unit label shows the signed-in user's email up to "@"; for example, "u12@host"
            // shows u12.
            txtUnidad.setText(homePrincipalTaxista.getFirebaseUser().getEmail().split("@")[0]);

            lyoutServicioFinalizado = (LinearLayout) rootView.findViewById(R.id.lyoutServicioFinalizado);
            txtNombreTaxista = (TextView) rootView.findViewById(R.id.txtNombreTaxista);
            txtKmRecorrido = (TextView) rootView.findViewById(R.id.txtKmRecorrido);
            txtTiempoRecorrido = (TextView) rootView.findViewById(R.id.txtTiempoRecorrido);
            txtParadaRecorrida = (TextView) rootView.findViewById(R.id.txtParadaRecorrida);
            txtFacturado = (TextView) rootView.findViewById(R.id.txtFacturado);
            txtDescontado = (TextView) rootView.findViewById(R.id.txtDescontado);
            txtMonto = (TextView) rootView.findViewById(R.id.txtMonto);
            txtMontoTotal = (TextView) rootView.findViewById(R.id.txtMontoTotal);
            btnConfirmar = (Button) rootView.findViewById(R.id.btnConfirmar);
            // Confirming the summary disables this button, so it can't be confirmed twice. It then
            // opens the rating panel with cash highlighted.
            btnConfirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnConfirmar.setEnabled(false);
                    habilitarComentario();
                }
            });
            lyoutCalificacion = (LinearLayout) rootView.findViewById(R.id.lyoutCalificacion);
            txtNotaCalificacion = (EditText) rootView.findViewById(R.id.txtNotaCalificacion);
            btnEnviar = (Button) rootView.findViewById(R.id.btnEnviar);
            // Sends the rating and returns the screen to idle. The rating goes under
            // calificaciones/company of the request/taxista_a_cliente/client id with a pushed key,
            // so every trip adds a new entry instead of overwriting the last one.
            btnEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Re-enables confirm and moves the payment highlight back to card, ready for
                    // the next trip's summary.
                    btnConfirmar.setEnabled(true);

                    try {
                        if (Build.VERSION.SDK_INT < 16) {

                            btnTarjeta.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackgroundDrawable(null);
                        } else {

                            btnTarjeta.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackground(null);
                        }
                    } catch (Exception e) {
                    }

                    try {

                        envioDeCalificacion = new HashMap<>();
                        envioDeCalificacion.put("id_taxista", homePrincipalTaxista.getFirebaseUser().getUid());
                        envioDeCalificacion.put("calificacion", calificacion);
                        envioDeCalificacion.put("comentario", txtNotaCalificacion.getText().toString());
                        envioDeCalificacion.put("solicitud_id", HomePrincipalTaxista.getIdSolicitud());
                        envioDeCalificacion.put("fecha", ServerValue.TIMESTAMP);

                        // The company in this path comes from the request, not from the empresa
                        // field.
                        mDatabaseCalificacion = FirebaseDatabase.getInstance().getReference("calificaciones").child(solicitud.getEmpresa()).
                                child("taxista_a_cliente").child(solicitud.getIdUsuario());
                        keyCalificacion = mDatabaseCalificacion.push().getKey();
                        mDatabaseCalificacion.child(keyCalificacion).setValue(envioDeCalificacion);
                    } catch (Exception e) {
                        Log.e("Comentario", "" + e.getMessage());

                    }

                    // The trip state is cleared only after the rating write, because that write
                    // reads solicitud for the company and the client id.
                    solicitud = null;
                    moCliente = null;
                    getMoCliente = null;
                    polylineOptions = null;
                    polyline = null;
                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                    lyoutCalificacion.setVisibility(View.INVISIBLE);
                    setDefaultSolicitud();
                    // recibirNuevoServicio gets 20 here, the same value used after a cancellation
                    // or a lost offer. A rejection passes 70, a taken or cancelled request 40, and
                    // an expired offer 0.
                    FirebaseServicioTaxista.listaNegra();
                    FirebaseServicioTaxista.limpiarColas();
                    FirebaseServicioTaxista.recibirNuevoServicio(20);

                    try {
                        // Detaches the tariff and invoice listeners of the finished trip. The
                        // references are then dropped so the next trip attaches new listeners.
                        mDatabaseTarifario.removeEventListener(childEventListenerTarifario);
                        mDatabaseTarifario = null;
                        mDatabaseFactura.removeEventListener(valueEventListenerFactura);
                        mDatabaseFactura = null;

                    } catch (Exception e) {
                    }
                }
            });

            txtKm = (TextView) rootView.findViewById(R.id.txtKm);
            txtTiempo = (TextView) rootView.findViewById(R.id.txtTiempo);


            imgViwMenu = (ImageView) rootView.findViewById(R.id.img_menu);
            imgViwMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    homePrincipalTaxista.desplegarMenu();


                }
            });

            lyout_nuevo_servicio = (RelativeLayout) rootView.findViewById(R.id.lyout_nuevo_servicio);
            // Pulse animation for the accept button. nuevoServicio starts it, and it is cleared on
            // accept or on reset.
            animation = AnimationUtils.loadAnimation(homePrincipalTaxista, R.anim.anim_btn_principal);
            btnAceptarServicio = (ImageButton) rootView.findViewById(R.id.btnAceptarServicio);
            // The offer timeout is stopped first so it can't reset the screen while acceptance is
            // being checked. Both buttons are disabled so a second tap can't start another check.
            btnAceptarServicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tiempoNuevoServicio != null) {
                        tiempoNuevoServicio.setCorrer(false);
                        tiempoNuevoServicio.setTiempo(0);
                        tiempoNuevoServicio.cancel(true);
                        tiempoNuevoServicio = null;
                    }

                    btnAceptarServicio.setEnabled(false);
                    btnRechazarServicio.setEnabled(false);
                    btnAceptarServicio.clearAnimation();
                    aceptarSolicitud();
                }
            });
            btnGps = (ImageButton) rootView.findViewById(R.id.btnGps);
            btnGps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    gpsGoogle();

                }
            });


            lyout_cliente_recibido = (LinearLayout) rootView.findViewById(R.id.lyout_cliente_recibido);
            txtDireccion = (TextView) rootView.findViewById(R.id.txtDireccion);
            txtSector = (TextView) rootView.findViewById(R.id.txtSector);
            btnEstado = (Button) rootView.findViewById(R.id.btnEstado);
            // One button walks the trip forward, chosen by its label. "estoy aqui" sends state 3,
            // "abordar" sends 4, "iniciar servicio" sends 5, and "finalizar servicio" prices and
            // closes the trip. Labels are compared in lower case, so the capitalised texts set
            // elsewhere match. Each tap disables the button until habilitarBtnEstado or
            // btnEstadoError enables it again.
            btnEstado.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try{

                        // With no request id left there is no trip to advance, so the host is
                        // reset instead. The tap still goes on to the label checks below.
                        if (HomePrincipalTaxista.getIdSolicitud() == null) {
                            HomePrincipalTaxista.resetear();
                        }
                    }catch (Exception e){}

                    if (btnEstado.getText().toString().toLowerCase().equals("estoy aqui")) {
                        btnEstado.setEnabled(false);
                        FirebaseServicioTaxista.enviarEstadoAlCliente(3);

                    } else if (btnEstado.getText().toString().toLowerCase().equals("abordar")) {
                        btnEstado.setEnabled(false);
                        FirebaseServicioTaxista.enviarEstadoAlCliente(4);

                    } else if (btnEstado.getText().toString().toLowerCase().equals("iniciar servicio")) {

                        btnEstado.setEnabled(false);
                        FirebaseServicioTaxista.enviarEstadoAlCliente(5);

                    } else if (btnEstado.getText().toString().toLowerCase().equals("finalizar servicio")) {
                        btnEstado.setEnabled(false);
                        btnConfirmar.setEnabled(false);
                        finalizarServicio();
                    }
                }
            });

            lyoutOpciones = (LinearLayout) rootView.findViewById(R.id.lyoutOpciones);
            btnMasOpciones = (ImageButton) rootView.findViewById(R.id.btnMasOpciones);
            // Toggles the options panel with an up or down animation and swaps the plus and minus
            // icon. Other handlers collapse the panel by calling callOnClick on this button;
            // because the handler only flips the state, calling it while the panel is closed opens
            // the panel instead.
            btnMasOpciones.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (lyoutOpciones.getVisibility() == View.GONE) {

                        lyoutOpciones.setAnimation(AnimationUtils.loadAnimation(homePrincipalTaxista, R.anim.hacia_arriba));
                        lyoutOpciones.startLayoutAnimation();
                        lyout_cliente_recibido.setAnimation(AnimationUtils.loadAnimation(homePrincipalTaxista, R.anim.hacia_arriba));
                        lyout_cliente_recibido.startLayoutAnimation();
                        lyoutOpciones.setVisibility(View.VISIBLE);
                        try {
                            btnMasOpciones.setImageDrawable(getResources().getDrawable(R.drawable.img_opcion_menos));
                        } catch (Exception e) {
                        }

                    } else {
                        lyoutOpciones.setAnimation(AnimationUtils.loadAnimation(homePrincipalTaxista, R.anim.hacia_abajo));
                        lyoutOpciones.startLayoutAnimation();
                        try {
                            btnMasOpciones.setImageDrawable(getResources().getDrawable(R.drawable.img_opcion_mas));
                        } catch (Exception e) {
                        }
                        lyoutOpciones.setVisibility(View.GONE);
                    }
                }
            });

            lyoutIcoRelevo = (LinearLayout) rootView.findViewById(R.id.lyoutIcoRelevo);
            // Relief asks for confirmation through the same shared dialog field as the call
            // prompt, then runs relevo.
            lyoutIcoRelevo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    homePrincipalTaxista.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialogViewRelevo == null) {
                                viewRelevo = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);

                                lblMensaje = (TextView) viewRelevo.findViewById(R.id.lblMensaje);
                                lblMensaje.setText("Seguro que quiere relevar el servicio?");
                                btnAceptarRelevo = (Button) viewRelevo.findViewById(R.id.btnAceptar);
                                btnAceptarRelevo.setText("Si");
                                btnAceptarRelevo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogViewRelevo.dismiss();
                                        relevo();
                                    }
                                });

                                btnCancelarRelevo = (Button) viewRelevo.findViewById(R.id.btnCancelar);
                                btnCancelarRelevo.setText("No");
                                btnCancelarRelevo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogViewRelevo.dismiss();
                                    }
                                });


                                dialogViewRelevo = new Dialog(homePrincipalTaxista,R.style.alert_solicitud);
                                dialogViewRelevo.setContentView(viewRelevo);
                                dialogViewRelevo.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                dialogViewRelevo.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                dialogViewRelevo.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialogViewRelevo = null;
                                    }
                                });
                                dialogViewRelevo.setCancelable(false);
                                dialogViewRelevo.show();
                            }
                        }
                    });
                }
            });

            btnRechazarServicio = (Button) rootView.findViewById(R.id.btnRechazarServicio);
            // Rejecting stops the offer timeout, resets the screen, calls listaNegra and passes 70
            // to recibirNuevoServicio.
            btnRechazarServicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tiempoNuevoServicio != null) {
                        tiempoNuevoServicio.setCorrer(false);
                        tiempoNuevoServicio.setTiempo(0);
                        tiempoNuevoServicio.cancel(true);
                        tiempoNuevoServicio = null;
                    }
                    setDefaultSolicitud();
                    FirebaseServicioTaxista.listaNegra();
                    FirebaseServicioTaxista.recibirNuevoServicio(70);
                }
            });
        }catch (Exception e){}

        return rootView;
    }

    /**
     * Shows an incoming offer. The request is stored at once on the calling thread, and the view
     * changes are queued on the UI thread. There the map is disabled and the drawer locked closed
     * until the offer is answered. Any earlier offer timer is stopped before a new one starts, so
     * only one timeout is pending.
     */
    public void nuevoServicio(Solicitud nuevaSolicitud) {
        solicitud = nuevaSolicitud;
        homePrincipalTaxista.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnAceptarServicio.setEnabled(true);
                btnRechazarServicio.setEnabled(true);
                txtSector.setText(solicitud.getSector());

                try {
                    btnAceptarServicio.startAnimation(animation);
                } catch (Exception e) {
                }

                homePrincipalTaxista.desabilitarMapa();
                homePrincipalTaxista.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                lyout_nuevo_servicio.setVisibility(View.VISIBLE);
                if (tiempoNuevoServicio != null) {
                    tiempoNuevoServicio.setCorrer(false);
                    tiempoNuevoServicio.setTiempo(0);
                    tiempoNuevoServicio.cancel(true);
                    tiempoNuevoServicio = null;
                }
                tiempoNuevoServicio = new TiempoNuevoServicio();
                tiempoNuevoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Opens Google Maps in driving navigation (mode=d). It heads for the destination marker when
     * one exists, otherwise for the pickup point of the request. The resolveActivity check skips
     * the launch when no app can handle the intent, and a null request or marker ends in the
     * catch.
     */
    private void gpsGoogle() {
        try {
            if (getMarketPuntoB != null) {
                gmmIntentUri = Uri.parse("google.navigation:q=" + getMarketPuntoB.getPosition().latitude + "," +
                        getMarketPuntoB.getPosition().longitude + "&mode=d");
                mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(homePrincipalTaxista.getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            } else {
                gmmIntentUri = Uri.parse("google.navigation:q=" + solicitud.getLat() + "," + solicitud.getLng() + "&mode=d");
                mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(homePrincipalTaxista.getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        }catch (Exception e){}

    }


    /**
     * Returns the screen to idle. It clears the pickup and destination markers, hides the offer
     * panel, and resets the stage track, the stop clock, the stars and the comment. It also
     * restores the map and the drawer and detaches the chat listener. solicitud is cleared on the
     * calling thread before the UI work is queued, so getSolicitud reports null at once.
     */
    public void setDefaultSolicitud() {

        solicitud = null;
        homePrincipalTaxista.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnEstado.setEnabled(true);
                imgNuevoMensaje.setVisibility(View.INVISIBLE);
                markerOptionsPuntoA = null;
                markerOptionsPuntoB = null;
                getMarketPuntoA = null;
                getMarketPuntoB = null;

                lyoutKilometaje.setVisibility(View.VISIBLE);
                lblBordeEstilo.setVisibility(View.VISIBLE);
                lyoutParada.setVisibility(View.INVISIBLE);
                txtParada.setText("00:00:00");
                lblRecogerDestino.setText("Recoger Aquí");
                txtSector.setText("");
                btnAceptarServicio.clearAnimation();
                homePrincipalTaxista.habilitarMap();
                homePrincipalTaxista.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                if (tiempoNuevoServicio != null) {
                    tiempoNuevoServicio.setCorrer(false);
                    tiempoNuevoServicio.setTiempo(0);
                    tiempoNuevoServicio.cancel(true);
                    tiempoNuevoServicio = null;
                }
                lyout_nuevo_servicio.setVisibility(View.INVISIBLE);
                FirebaseServicioTaxista.setServicioPersonalizado();
                // This label makes the next btnEstado tap send state 3.
                btnEstado.setText("Estoy aqui");
                txtTMetro.setText("0");
                calificacion = 1;
                try {
                    linea2.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                    linea3.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                    linea4.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                    carrito1.setVisibility(View.VISIBLE);
                    carrito2.setVisibility(View.INVISIBLE);
                    carrito3.setVisibility(View.INVISIBLE);
                    carrito4.setVisibility(View.INVISIBLE);

                    if (Build.VERSION.SDK_INT < 16) {
                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                        punto4.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));

                    } else {

                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                        punto4.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                    }
                } catch (Exception e) {
                }

                try {
                    if (Build.VERSION.SDK_INT < 16) {
                        imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                        imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                    } else {
                        imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_vacia);
                        imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_vacia);
                        imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_vacia);
                        imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_vacia);
                    }
                } catch (Exception e) {
                    Log.e("Relevo", "" + e.getMessage());
                }

                txtNotaCalificacion.setText("");
                // Detaching the message listener stops messages from the closed trip from raising
                // notifications or opening the chat.
                limpiarChat();

            }

        });
    }

    /**
     * Shows the client-cancelled notice only once a trip was accepted (estadoTaxista above 1) and
     * no other notice is open. A request cancelled before acceptance shows nothing here.
     */
    public void servicioCanceladoPorUsuario() {
        homePrincipalTaxista.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialogViewXmlAlerta == null) {
                    if (estadoTaxista > 1) {
                        viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);

                        lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                        lblMensaje.setText("El cliente a cancelado el servicio.");
                        btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                        btnAceptarAlerta.setText("Aceptar");
                        btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (lyoutOpciones.getVisibility() == View.VISIBLE) {
                                    btnMasOpciones.callOnClick();
                                }
                                // Confirming the notice closes the options panel, stops the
                                // service and stop timers, restores idle state, clears the static
                                // client marker and route, hides the client panel and then runs
                                // setDefaultSolicitud.
                                if (asynTaskParada != null) {
                                    asynTaskParada.setCorrer(false);
                                    asynTaskParada = null;
                                }
                                if (asynTaskTiempoServicio != null) {
                                    asynTaskTiempoServicio.setCorrer(false);
                                    asynTaskTiempoServicio = null;
                                }
                                FirebaseServicioTaxista.setActividades();
                                estadoTaxista = 1;
                                // Confirm is enabled again because a finish tap disables it.
                                btnConfirmar.setEnabled(true);
                                solicitud = null;
                                moCliente = null;
                                getMoCliente = null;
                                polylineOptions = null;
                                polyline = null;

                                FirebaseServicioTaxista.listaNegra();
                                FirebaseServicioTaxista.recibirNuevoServicio(20);
                                lyout_cliente_recibido.setVisibility(View.INVISIBLE);
                                setDefaultSolicitud();
                                dialogViewXmlAlerta.dismiss();
                            }
                        });


                        dialogViewXmlAlerta = new Dialog(homePrincipalTaxista,R.style.alert_solicitud);
                        dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                        dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                dialogViewXmlAlerta = null;
                            }
                        });
                        dialogViewXmlAlerta.setCancelable(false);
                        dialogViewXmlAlerta.show();
                    }
                }
            }
        });

    }

    /**
     * Claims an offered request through a chain of Firebase reads that guards against two drivers
     * taking it at once. The request must be in state 1 or 7, and its last stored response must be
     * absent or in state 0 or 7. The request is then read again, and if it is still 1 or 7 this
     * driver's response is pushed. After a short wait the responses are read once more, and the
     * first one listed decides who owns the trip. Every other outcome shows a notice that sends
     * the driver back to waiting.
     */
    private void aceptarSolicitud() {
        try {
            //Verificar que ninguno de los dos eligieron el servicio y ambos cambiaron el estado.
            mDatabaseVerificar = FirebaseDatabase.getInstance().getReference("solicitudes").child(solicitud.getEmpresa());
            // A single read of the request; the listener does not stay attached.
            mDatabaseVerificar.child(HomePrincipalTaxista.getIdSolicitud()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        solicitudVerificar = dataSnapshot.getValue(Solicitud.class);
                        // States 1 and 7 are the only ones that let acceptance go on. Any other
                        // state ends in the notice at the bottom of this listener.
                        if (solicitudVerificar.getEstado() == 1 || solicitudVerificar.getEstado() == 7) {
                            mDatabaseEnviarResp = FirebaseDatabase.getInstance().getReference("respuesta").child(solicitud.getEmpresa());
                            // All responses stored for this request id, ordered by that field.
                            final Query keyRefEnviarResp = mDatabaseEnviarResp.orderByChild("id_solicitud")
                                    .equalTo(HomePrincipalTaxista.getIdSolicitud());

                            final ValueEventListener eventListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // estado 0 stands for "no response at all". When there are
                                    // children, the loop keeps overwriting respuestaSolicitud, so
                                    // the last child read decides.
                                    respuestaSolicitud = new RespuestaSolicitud();
                                    respuestaSolicitud.setEstado(0);

                                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                        for (DataSnapshot snapshotChild : dataSnapshot.getChildren()) {
                                            if (snapshotChild == null || snapshotChild.getValue() == null) {

                                            } else {
                                                respuestaSolicitud = snapshotChild.getValue(RespuestaSolicitud.class);
                                            }
                                        }
                                    }

                                    // Goes on when no response exists or the last one is in state
                                    // 0 or 7. Any other state means the request is treated as
                                    // taken.
                                    if (respuestaSolicitud.getEstado() == 0 || respuestaSolicitud.getEstado() == 7) {
                                        //Verificar que ninguno de los dos eligieron el servicio y ambos cambiaron el estado.
                                        mDatabaseVerificar.child(HomePrincipalTaxista.getIdSolicitud())
                                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                                    @Override
                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                        // The request is read again right before writing.
                                                        // This narrows the gap in which another driver could
                                                        // have claimed it since the first read.
                                                        solicitudVerificar = dataSnapshot.getValue(Solicitud.class);
                                                        if (solicitudVerificar.getEstado() == 1 || solicitudVerificar.getEstado() == 7) {
                                                            // push() keys grow with time, so this response sorts
                                                            // after any written earlier. It carries state 1,
                                                            // this driver's uid and unit, and a server
                                                            // timestamp.
                                                            keyRespuesta = mDatabaseEnviarResp.push().getKey();
                                                            unidad = FirebaseServicioTaxista.getPerfil().getUnidad();
                                                            respuestaSolicitudEnvia = new RespuestaSolicitudEnvia();
                                                            respuestaSolicitudEnvia.setId_solicitud(HomePrincipalTaxista.getIdSolicitud());
                                                            respuestaSolicitudEnvia.setId_taxista(homePrincipalTaxista.getFirebaseUser().getUid());
                                                            respuestaSolicitudEnvia.setEstado(1);
                                                            respuestaSolicitudEnvia.setUnidad(unidad);
                                                            respuestaSolicitudEnvia.setFecha(ServerValue.TIMESTAMP);
                                                            mDatabaseEnviarResp.child(keyRespuesta).setValue(respuestaSolicitudEnvia)
                                                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                        @Override
                                                                        public void onComplete(@NonNull Task<Void> task) {
                                                                            // Only a successful write leads on to the ownership
                                                                            // check.
                                                                            if (task.isSuccessful()) {
                                                                                homePrincipalTaxista.runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {

                                                                                        //verificar que el taxista acepto
                                                                                        tiempoVerificacion = 0;
                                                                                        // The loop runs exactly twice, on the UI thread. The
                                                                                        // first pass sees tiempoVerificacion 0, raises it to
                                                                                        // 1 and sleeps 500 ms. The second pass sees 1,
                                                                                        // clears the flag and sends the ownership query.
                                                                                        // Competing responses written during that half
                                                                                        // second are included in the comparison.
                                                                                        bTiempoVerificacion = true;
                                                                                        while (bTiempoVerificacion) {
                                                                                            if (tiempoVerificacion == 1) {
                                                                                                tiempoVerificacion = 0;
                                                                                                bTiempoVerificacion = false;
                                                                                                // Ties on id_solicitud are ordered by key, and push
                                                                                                // keys grow with time, so the first child is the
                                                                                                // earliest response written. The loop stops after
                                                                                                // that child.
                                                                                                final Query keyRefEnviarResp = mDatabaseEnviarResp.orderByChild("id_solicitud")
                                                                                                        .equalTo(HomePrincipalTaxista.getIdSolicitud());

                                                                                                final ValueEventListener eventListener = new ValueEventListener() {
                                                                                                    @Override
                                                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                                                        respuestaSolicitud = new RespuestaSolicitud();
                                                                                                        respuestaSolicitud.setEstado(0);
                                                                                                        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                                                                                                            for (DataSnapshot snapshotChild : dataSnapshot.getChildren()) {
                                                                                                                if (snapshotChild == null || snapshotChild.getValue() == null) {
                                                                                                                } else {
                                                                                                                    respuestaSolicitud = snapshotChild.getValue(RespuestaSolicitud.class);
                                                                                                                }
                                                                                                                break;
                                                                                                            }
                                                                                                        }
                                                                                                        // Worked case: driver A pushes response k1 and
                                                                                                        // driver B pushes k2 a moment later. Both queries
                                                                                                        // list k1 first, so A goes on to own the trip, while
                                                                                                        // B removes k2 and sees the not-available notice.
                                                                                                        if (respuestaSolicitud.getId_taxista().equals(homePrincipalTaxista.getFirebaseUser().getUid())) {
                                                                                                            // The owner moves the request to state 2. An
                                                                                                            // actividades entry is then written for the client
                                                                                                            // with tipo 1 and for this driver with tipo 2.
                                                                                                            actualizarValor = new HashMap<>();
                                                                                                            actualizarValor.put("estado", 2);

                                                                                                            String empresaPrefijo = solicitud.getEmpresa();
                                                                                                            FirebaseDatabase.getInstance().getReference("solicitudes").child(empresaPrefijo).
                                                                                                                    child(HomePrincipalTaxista.getIdSolicitud()).updateChildren(actualizarValor);


                                                                                                            actividades = new HashMap<>();
                                                                                                            actividades.put("estadoSolicitud", 2);
                                                                                                            actividades.put("idSolicitud", HomePrincipalTaxista.getIdSolicitud());
                                                                                                            actividades.put("fecha", ServerValue.TIMESTAMP);
                                                                                                            actividades.put("tipo", 1);
                                                                                                            FirebaseDatabase.getInstance().getReference("actividades").child(solicitud.getEmpresa()).child(solicitudVerificar.getIdUsuario()).
                                                                                                                    updateChildren(actividades);

                                                                                                            // The same map is reused with tipo set to 2 for the
                                                                                                            // driver's own entry, stored under empresa and the
                                                                                                            // driver's uid.
                                                                                                            actividades.put("tipo", 2);
                                                                                                            FirebaseDatabase.getInstance().getReference("actividades").child(empresa).child(homePrincipalTaxista.getFirebaseUser().getUid()).
                                                                                                                    updateChildren(actividades).addOnCompleteListener(new OnCompleteListener<Void>() {
                                                                                                                @Override
                                                                                                                public void onComplete(@NonNull Task<Void> task) {
                                                                                                                    if (task.isSuccessful()) {

                                                                                                                    }
                                                                                                                }
                                                                                                            });

                                                                                                            // The client profile is loaded once for the call
                                                                                                            // button. If the profile is missing, perfilCliente
                                                                                                            // keeps its previous value.
                                                                                                            mDatabaseCliente = FirebaseDatabase.getInstance().getReference("clientes").child(solicitudVerificar.getIdUsuario());
                                                                                                            mDatabaseCliente.addListenerForSingleValueEvent(new ValueEventListener() {
                                                                                                                @Override
                                                                                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                                                                                    try {
                                                                                                                        if (dataSnapshot.getValue() != null) {
                                                                                                                            perfilCliente = dataSnapshot.getValue(PerfilCliente.class);
                                                                                                                        }
                                                                                                                    } catch (Exception e) {
                                                                                                                    }
                                                                                                                }

                                                                                                                @Override
                                                                                                                public void onCancelled(DatabaseError error) {

                                                                                                                }
                                                                                                            });

                                                                                                            // Switches to the client panel and starts the chat
                                                                                                            // and the route to the pickup point. It does not
                                                                                                            // wait for the profile read.
                                                                                                            setLyoutCliente();
                                                                                                        } else {
                                                                                                            // The losing driver deletes its own response, so
                                                                                                            // that response no longer sits among those stored
                                                                                                            // for this request.
                                                                                                            mDatabaseEnviarResp.child(keyRespuesta).removeValue();

                                                                                                            // The notice is built only if none is open. Its
                                                                                                            // button resets the screen, calls listaNegra and
                                                                                                            // passes 20 to recibirNuevoServicio.
                                                                                                            if (dialogViewXmlAlerta == null) {
                                                                                                                viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);

                                                                                                                lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                                                                                lblMensaje.setText("El servicio no esta disponible. Vuelva a esperar.");
                                                                                                                btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                                                                                btnAceptarAlerta.setText("Aceptar");
                                                                                                                btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                                                                                    @Override
                                                                                                                    public void onClick(View v) {
                                                                                                                        dialogViewXmlAlerta.dismiss();
                                                                                                                        setDefaultSolicitud();
                                                                                                                        FirebaseServicioTaxista.listaNegra();
                                                                                                                        FirebaseServicioTaxista.recibirNuevoServicio(20);
                                                                                                                    }
                                                                                                                });


                                                                                                                dialogViewXmlAlerta = new Dialog(homePrincipalTaxista,R.style.alert_solicitud);
                                                                                                                dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                                                                                                dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                                                                                                dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                                                                                                dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                                                                    @Override
                                                                                                                    public void onDismiss(DialogInterface dialog) {
                                                                                                                        dialogViewXmlAlerta = null;
                                                                                                                    }
                                                                                                                });
                                                                                                                dialogViewXmlAlerta.setCancelable(false);
                                                                                                                dialogViewXmlAlerta.show();
                                                                                                            }
                                                                                                        }
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onCancelled(DatabaseError databaseError) {
                                                                                                    }
                                                                                                };
                                                                                                keyRefEnviarResp.addListenerForSingleValueEvent(eventListener);
                                                                                            }
                                                                                            tiempoVerificacion++;
                                                                                            try {
                                                                                                Thread.sleep(500);
                                                                                            } catch (Exception e) {
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        }
                                                                    });

                                                        } else {
                                                            // The request changed state between the first read
                                                            // and the second.
                                                            if (dialogViewXmlAlerta == null) {
                                                                viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                                                                lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                                                lblMensaje.setText("El servicio no esta disponible. Vuelva a esperar.");
                                                                btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                                                btnAceptarAlerta.setText("Aceptar");
                                                                btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        dialogViewXmlAlerta.dismiss();
                                                                        setDefaultSolicitud();
                                                                        FirebaseServicioTaxista.listaNegra();
                                                                        FirebaseServicioTaxista.recibirNuevoServicio(20);
                                                                    }
                                                                });


                                                                dialogViewXmlAlerta = new Dialog(homePrincipalTaxista,R.style.alert_solicitud);
                                                                dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                                                dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                                                dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                                                dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                    @Override
                                                                    public void onDismiss(DialogInterface dialog) {
                                                                        dialogViewXmlAlerta = null;
                                                                    }
                                                                });
                                                                dialogViewXmlAlerta.setCancelable(false);
                                                                dialogViewXmlAlerta.show();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {


                                                    }
                                                });
                                    } else {

                                        // A response already exists in another state, so the
                                        // request is treated as taken.
                                        if (dialogViewXmlAlerta == null) {

                                            viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);

                                            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                            lblMensaje.setText("El servicio no esta disponible. Vuelva a esperar.");
                                            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                            btnAceptarAlerta.setText("Aceptar");
                                            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialogViewXmlAlerta.dismiss();
                                                    setDefaultSolicitud();
                                                    FirebaseServicioTaxista.listaNegra();
                                                    FirebaseServicioTaxista.recibirNuevoServicio(20);
                                                }
                                            });


                                            dialogViewXmlAlerta = new Dialog(homePrincipalTaxista,R.style.alert_solicitud);
                                            dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                            dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                            dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                            dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    dialogViewXmlAlerta = null;
                                                }
                                            });
                                            dialogViewXmlAlerta.setCancelable(false);
                                            dialogViewXmlAlerta.show();

                                        }

                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {


                                }

                            };
                            keyRefEnviarResp.addListenerForSingleValueEvent(eventListener);
                        } else {

                            if (dialogViewXmlAlerta == null) {

                                viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);

                                lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                // State 0 is reported as a cancelled request and any other state
                                // as one already taken. In this case recibirNuevoServicio gets 40
                                // instead of 20.
                                if (solicitudVerificar.getEstado() == 0) {
                                    lblMensaje.setText("El servicio ha sido cancelado. Vuelva a esperar.");
                                } else {
                                    lblMensaje.setText("El servicio ya ha sido tomado. Vuelva a esperar.");
                                }
                                btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                btnAceptarAlerta.setText("Aceptar");
                                btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialogViewXmlAlerta.dismiss();
                                        setDefaultSolicitud();
                                        FirebaseServicioTaxista.listaNegra();
                                        FirebaseServicioTaxista.recibirNuevoServicio(40);
                                    }
                                });


                                dialogViewXmlAlerta = new Dialog(homePrincipalTaxista,R.style.alert_solicitud);
                                dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                                dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        dialogViewXmlAlerta = null;
                                    }
                                });
                                dialogViewXmlAlerta.setCancelable(false);
                                dialogViewXmlAlerta.show();
                            }

                        }
                    } catch (Exception e) {
                        // A request that is gone or can't be read frees the offer screen, as the
                        // catch below does.
                        try {
                            if (dialogViewXmlAlerta != null) {
                                dialogViewXmlAlerta.dismiss();
                            }
                            setDefaultSolicitud();
                            FirebaseServicioTaxista.recibirNuevoServicio(20);
                        } catch (Exception ex) {
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {


                }
            });
        } catch (Exception e) {
            // An exception while starting the check, such as a null request, removes any open
            // notice, resets the screen and passes 20 to recibirNuevoServicio. Exceptions thrown
            // inside the listeners are caught there and never reach this block; the first
            // listener's catch does the same.
            try {
                if (dialogViewXmlAlerta != null) {
                    dialogViewXmlAlerta.dismiss();
                }
                setDefaultSolicitud();
                FirebaseServicioTaxista.recibirNuevoServicio(20);
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Rebuilds the screen for a trip already in progress, using the stored state of the request
     * instead of the live button flow. It loads the client profile, opens the client panel, and
     * draws the client marker and route when none exists. It then applies the stage of the request
     * and attaches the chat listener. The request is kept in this.solicitud, which the other
     * methods read.
     */
    public void restaurarSolicitud(Solicitud solicitud) {
        this.solicitud = solicitud;

        //obtener al cliente
        mDatabaseCliente = FirebaseDatabase.getInstance().getReference("clientes").child(this.solicitud.getIdUsuario());
        mDatabaseCliente.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot.getValue() != null) {
                        perfilCliente = dataSnapshot.getValue(PerfilCliente.class);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        // When this method runs on the UI thread, runOnUiThread inside setLyoutCliente runs at
        // once. The client marker is then already drawn and the block below is skipped.
        setLyoutCliente();

        if (getMoCliente == null) {
            moCliente = new MarkerOptions();
            moCliente.icon(BitmapDescriptorFactory.fromResource(R.drawable.clte_ico));
            getMoCliente = homePrincipalTaxista.getmMap().addMarker(moCliente.position(new LatLng(solicitud.getLat(), solicitud.getLng())));
            Distancia distancia = new Distancia(homePrincipalTaxista.getGetMoTaxista().getPosition().latitude, homePrincipalTaxista.getGetMoTaxista().getPosition().longitude
                    , getMoCliente.getPosition().latitude, getMoCliente.getPosition().longitude);
            marcarPuntosDinamico = new MarcarPuntosDinamico(distancia);
            marcarPuntosDinamico.setMain(homePrincipalTaxista);
            marcarPuntosDinamico.setmMap(homePrincipalTaxista.getmMap());
            marcarPuntosDinamico.setPolyline(polyline);
            marcarPuntosDinamico.setPolylineOptions(polylineOptions);
            marcarPuntosDinamico.setTxtKm(txtKm);
            marcarPuntosDinamico.setTxtTiempo(txtTiempo);

            marcarPuntosDinamico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


        // Request states map to stages: 2 accepted, 3 and 4 the middle stages, 5 in service with
        // the timer restarted, 6 finished with the summary shown, and 8 cancelled by the client.
        // Any other state leaves the stage that setLyoutCliente set.
        switch (solicitud.getEstado()) {
            case 2:
                estadoTaxista = 2;
                break;
            case 3:
                estadoTaxista = 3;
                btnEstado.setText("Abordar");
                try {
                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT < 16) {

                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                    } else {
                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                    }
                } catch (Exception e) {
                }
                break;
            case 4:
                estadoTaxista = 4;


                btnEstado.setText("Iniciar Servicio");
                // The destination route applies only when both destination coordinates are
                // non-zero. Otherwise only the label and the stage track move on.
                if (solicitud.getLatDestino() != 0 && solicitud.getLngDestino() != 0) {
                    txtDireccion.setText(solicitud.getDireccionDestino());
                    lblRecogerDestino.setText("Destino");

                    // Clearing the map drops the client marker and the route, so their static
                    // fields are nulled. The taxi marker is drawn again at the last known location
                    // and handed back to the host.
                    homePrincipalTaxista.getmMap().clear();
                    markerOptionsPuntoA = new MarkerOptions();
                    markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
                    getMarketPuntoA = homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoA.position(new LatLng(solicitud.getLat(), solicitud.getLng())));
                    markerOptionsPuntoB = new MarkerOptions();
                    markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
                    getMarketPuntoB = homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoB.position(new LatLng(solicitud.getLatDestino(), solicitud.getLngDestino())));


                    polyline = null;
                    polylineOptions = null;
                    moCliente = null;
                    getMoCliente = null;

                    try {
                        markerTaxistaTemp = new MarkerOptions();
                        markerTaxistaTemp.icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista));
                        getMarkerTaxistaTemp = homePrincipalTaxista.getmMap().addMarker(markerTaxistaTemp.position(new LatLng(homePrincipalTaxista.getMLastLocation().getLatitude(), homePrincipalTaxista.getMLastLocation().getLongitude())));
                        homePrincipalTaxista.setMoTaxista(markerTaxistaTemp);
                        homePrincipalTaxista.setGetMoTaxista(getMarkerTaxistaTemp);

                    } catch (Exception e) {
                    }


                    homePrincipalTaxista.getmMap().getUiSettings().setAllGesturesEnabled(true);

                    // From here the route runs from the pickup point to the destination, no longer
                    // from the taxi to the client.
                    Distancia distancia = new Distancia(solicitud.getLat(), solicitud.getLng(), solicitud.getLatDestino(), solicitud.getLngDestino());
                    marcarPuntosDinamico = new MarcarPuntosDinamico(distancia);
                    marcarPuntosDinamico.setMain(homePrincipalTaxista);
                    marcarPuntosDinamico.setmMap(homePrincipalTaxista.getmMap());
                    marcarPuntosDinamico.setPolyline(polyline);
                    marcarPuntosDinamico.setPolylineOptions(polylineOptions);
                    marcarPuntosDinamico.setTxtKm(txtKm);
                    marcarPuntosDinamico.setTxtTiempo(txtTiempo);

                    marcarPuntosDinamico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                try {
                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea3.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.INVISIBLE);
                    carrito3.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT < 16) {

                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                    } else {
                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                    }
                } catch (Exception e) {
                }


                break;
            case 5:

                // The service timer restarts at 00:00:00 here, and so does the stop time that Parada
                // resumes from. Time elapsed before the restore is not carried over.
                tiempoEspera = "00:00:00";
                asynTaskTiempoServicio = new AsynTaskTiempoServicio();
                asynTaskTiempoServicio.setLblTiempoParada(txtParada);
                asynTaskTiempoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                estadoTaxista = 5;

                lyoutKilometaje.setVisibility(View.INVISIBLE);
                lblBordeEstilo.setVisibility(View.INVISIBLE);
                lyoutParada.setVisibility(View.VISIBLE);
                btnEstado.setText("Finalizar Servicio");
                try {
                    linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea3.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                    linea4.setBackgroundColor(getResources().getColor(R.color.barra_inferior));

                    carrito1.setVisibility(View.INVISIBLE);
                    carrito2.setVisibility(View.INVISIBLE);
                    carrito3.setVisibility(View.INVISIBLE);
                    carrito4.setVisibility(View.VISIBLE);


                    if (Build.VERSION.SDK_INT < 16) {

                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        punto4.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                    } else {
                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        punto4.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                    }
                } catch (Exception e) {
                }
                break;
            case 6:

                // A finished trip shows the idle track and a closed client panel. The summary is
                // recomputed from the stored pickup and end coordinates, with TarifarioAsyntask
                // filling the summary labels.
                estadoTaxista = 1;
                btnEstado.setText("Estoy aqui");
                try {
                    linea2.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                    linea3.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                    linea4.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                    carrito1.setVisibility(View.VISIBLE);
                    carrito2.setVisibility(View.INVISIBLE);
                    carrito3.setVisibility(View.INVISIBLE);
                    carrito4.setVisibility(View.INVISIBLE);

                    if (Build.VERSION.SDK_INT < 16) {

                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                        punto4.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));

                    } else {

                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                        punto4.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                    }
                } catch (Exception e) {
                }
                if (lyoutOpciones.getVisibility() == View.VISIBLE) {
                    btnMasOpciones.callOnClick();
                }
                lyout_cliente_recibido.setVisibility(View.INVISIBLE);

                Distancia distancia = new Distancia(solicitud.getLat(), solicitud.getLng(), solicitud.getLatTerminado(), solicitud.getLngTerminado());
                TarifarioAsyntask tarifarioAsyntask = new TarifarioAsyntask(distancia);
                tarifarioAsyntask.setMain(homePrincipalTaxista);
                tarifarioAsyntask.setTxtKm(txtKmRecorrido);
                tarifarioAsyntask.setTxtTiempoRecorrido(txtTiempoRecorrido);
                tarifarioAsyntask.setTxtFacturado(txtFacturado);
                tarifarioAsyntask.setTxtMonto(txtMonto);
                tarifarioAsyntask.setTxtMontoTotal(txtMontoTotal);
                tarifarioAsyntask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // An account with no display name shows an empty name.
                if (homePrincipalTaxista.getFirebaseUser().getDisplayName() != null) {
                    txtNombreTaxista.setText(homePrincipalTaxista.getFirebaseUser().getDisplayName());
                } else {
                    txtNombreTaxista.setText("");
                }

                lyoutServicioFinalizado.setVisibility(View.VISIBLE);
                break;
            case 8:
                // A request its client cancelled goes through the same notice as a live
                // cancellation.
                servicioCanceladoPorUsuario();
                break;

        }
        inicialChat();
    }

    /**
     * Ends the trip. It stops both timers, keeps the service time for the invoice, records the end
     * position on the request and then starts pricing. The Firebase write runs from the progress
     * dialog's show listener, so it starts only once the wait dialog is up. On completion, whether
     * it succeeded or not, the method resets the summary labels, takes the end point, starts
     * TarifarioAsyntask and starts the fare watchdog.
     */
    private void servicioFinalizado() {
        try {
            if (asynTaskParada != null) {
                asynTaskParada.setCorrer(false);
                asynTaskParada.cancel(true);
                asynTaskParada = null;
            }
        }catch (Exception e){}

        try {
            if (asynTaskTiempoServicio != null) {
                asynTaskTiempoServicio.setCorrer(false);
                // The service time is read before the task is cancelled. It is null only if the
                // timer loop never ran.
                tiempoEnServicio = asynTaskTiempoServicio.getTiempo();
                asynTaskTiempoServicio.cancel(true);
                asynTaskTiempoServicio = null;
            }
        }catch (Exception e){}

        latFin = 0;
        lngFin = 0;

        actualizarValor = new HashMap<>();
        // The end position comes from the host's last known location, with
        // FirebaseServicioTaxista.getLatLngActual as the fallback. If both fail, the update map
        // goes out without latTerminado and lngTerminado.
        try {

            actualizarValor.put("latTerminado", homePrincipalTaxista.getMLastLocation().getLatitude());
            actualizarValor.put("lngTerminado", homePrincipalTaxista.getMLastLocation().getLongitude());
        } catch (Exception e) {
            try {
                actualizarValor.put("latTerminado", FirebaseServicioTaxista.getLatLngActual().latitude);
                actualizarValor.put("lngTerminado", FirebaseServicioTaxista.getLatLngActual().longitude);
            } catch (Exception ex) {
            }
        }


        // A null progressDialogPago means no payment wait is showing, so the full sequence runs.
        // If a wait dialog is still showing, the else branch skips the Firebase write and only
        // repeats the fare calculation.
        if (progressDialogPago == null) {
            progressDialogPago = new ProgressDialog(homePrincipalTaxista);
            progressDialogPago.setMessage("Por favor espere...");
            progressDialogPago.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    progressDialogPago = null;
                }
            });

            progressDialogPago.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    try {
                        FirebaseDatabase.getInstance().getReference("solicitudes").child(empresa).child(HomePrincipalTaxista.getIdSolicitud()).
                                updateChildren(actualizarValor).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // The summary labels are zeroed before the new fare arrives, so a
                                // slow calculation never shows the previous trip's numbers.
                                txtKmRecorrido.setText("0");
                                txtTiempoRecorrido.setText("0 min.");
                                txtFacturado.setText("0.00");
                                txtMonto.setText("0.00");
                                txtMontoTotal.setText("0.00");
                                txtParadaRecorrida.setText("0");

                                try {
                                    // The priced distance runs from the pickup point to the taxi
                                    // marker. When the marker can't be read it uses the service's
                                    // last position, and when neither can be read it ends at 0,0.
                                    latFin = homePrincipalTaxista.getGetMoTaxista().getPosition().latitude;
                                    lngFin = homePrincipalTaxista.getGetMoTaxista().getPosition().longitude;
                                } catch (Exception e) {
                                    try {
                                        latFin = FirebaseServicioTaxista.getLatLngActual().latitude;
                                        lngFin = FirebaseServicioTaxista.getLatLngActual().longitude;
                                    } catch (Exception ex) {
                                    }
                                }
                                Distancia distancia = new Distancia(solicitud.getLat(), solicitud.getLng(), latFin, lngFin);
                                TarifarioAsyntask tarifarioAsyntask = new TarifarioAsyntask(distancia);
                                tarifarioAsyntask.setMain(homePrincipalTaxista);
                                tarifarioAsyntask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                if (homePrincipalTaxista.getFirebaseUser().getDisplayName() != null) {
                                    txtNombreTaxista.setText(homePrincipalTaxista.getFirebaseUser().getDisplayName());
                                } else {
                                    txtNombreTaxista.setText("");
                                }
                                // The watchdog shows a connection notice if the wait dialog is
                                // still up after about nine seconds. tarifarioKMyDistancia cancels
                                // the watchdog once the fare is shown.
                                asyntaskTiempoTarifario = new AsyntaskTiempoTarifario();
                                asyntaskTiempoTarifario.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                lyoutServicioFinalizado.setVisibility(View.VISIBLE);
                            }
                        });
                    } catch (Exception e) {
                        // If starting the write throws, the wait dialog is closed and nothing else
                        // runs.
                        if (progressDialogPago != null) {
                            progressDialogPago.dismiss();
                        }
                    }
                }
            });
            progressDialogPago.setCancelable(false);
            progressDialogPago.show();
        } else {
            txtKmRecorrido.setText("0");
            txtTiempoRecorrido.setText("0 min.");
            txtFacturado.setText("0.00");
            txtMonto.setText("0.00");
            txtMontoTotal.setText("0.00");
            txtParadaRecorrida.setText("0");

            try {
                latFin = homePrincipalTaxista.getGetMoTaxista().getPosition().latitude;
                lngFin = homePrincipalTaxista.getGetMoTaxista().getPosition().longitude;
            } catch (Exception e) {
                try {
                    latFin = FirebaseServicioTaxista.getLatLngActual().latitude;
                    lngFin = FirebaseServicioTaxista.getLatLngActual().longitude;
                } catch (Exception ex) {
                }
            }
            Distancia distancia = new Distancia(solicitud.getLat(), solicitud.getLng(), latFin, lngFin);
            TarifarioAsyntask tarifarioAsyntask = new TarifarioAsyntask(distancia);
            tarifarioAsyntask.setMain(homePrincipalTaxista);
            tarifarioAsyntask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Prices the finished trip and writes the invoice. It listens to the company's tariff tiers,
     * filtered to the request's vehicle type. onChildAdded fires once for each existing tier, and
     * only the tier whose range holds the distance goes on. The fare is the distance times the
     * tier's standard rate plus its base, rounded, plus one stop charge for each recorded stop.
     */
    public void tarifarioKMyDistancia(int km, final String duracion) {
        // The "#.#" pattern keeps at most one decimal. The same formatter later writes the km
        // label of the summary.
        df = new DecimalFormat("#.#");

        // km arrives as an integer, is divided by 1000 and is trimmed to one decimal through the
        // "#.#" pattern, which parses it back with a decimal point or a decimal comma. For
        // km = 12345 this gives 12.345, which becomes 12.3. That rounded value
        // feeds the tier lookup, the fare, the invoice and the summary label alike.
        kmRecorrido = km;
        kmRecorrido = (float) kmRecorrido / 1000.0F;

        kmRecorrido = df.parse(df.format(kmRecorrido), new ParsePosition(0)).doubleValue();
        duracionKm = duracion;
        // The listener handle is kept so btnEnviar can remove it after the rating. Until then,
        // newly added tiers of this vehicle type are also checked.
        mDatabaseTarifario = FirebaseDatabase.getInstance().getReference("tarifario").child(empresa);
        childEventListenerTarifario = mDatabaseTarifario.orderByChild("tipoDeVehiculo").equalTo(solicitud.getTipoVehiculo())
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        try {
                            montoTarifario = dataSnapshot.getValue(MontoTarifario.class);
                            // Both bounds are inclusive: with kmDesde 0 and kmHasta 10, a 10.0 km
                            // trip falls in this tier.
                            if (kmRecorrido >= montoTarifario.getKmDesde() && kmRecorrido <= montoTarifario.getKmHasta()) {
                                // Worked case: 12.3 km at standar 1.5 and base 5 gives 18.45 + 5 =
                                // 23.45. The product is computed in float precision.
                                calcularTarifa = (float) kmRecorrido * (float) montoTarifario.getStandar();
                                calculo = calcularTarifa + montoTarifario.getBase();

                                hpFactura = new HashMap<>();
                                hpFactura.put("solicitud_key", HomePrincipalTaxista.getIdSolicitud());
                                hpFactura.put("descuento", 0.0);
                                hpFactura.put("fecha", ServerValue.TIMESTAMP);
                                hpFactura.put("metodo", 2);
                                hpFactura.put("estatus", 1);
                                hpFactura.put("km", kmRecorrido);
                                hpFactura.put("duracion", tiempoEnServicio);
                                // parada starts at 0 and is replaced once the stop count is read.
                                hpFactura.put("parada", 0);

                                cantidadParada = 0;
                                mDatabaseParada = FirebaseDatabase.getInstance().getReference("paradas").child(empresa).child(HomePrincipalTaxista.getIdSolicitud());
                                mDatabaseParada.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        // Every child under the trip's stop node counts as one
                                        // stop, as written by Continuar. Continuing the case above
                                        // with two stops at parada 3: Math.round(23.45) is 23, so
                                        // facturado and montoTotal are both 23 + 2 × 3 = 29.
                                        cantidadParada = dataSnapshot.getChildrenCount();
                                        hpFactura.put("parada", cantidadParada);
                                        hpFactura.put("facturado", Math.round(calculo) + (cantidadParada * montoTarifario.getParada()));
                                        hpFactura.put("montoTotal", Math.round(calculo) + (cantidadParada * montoTarifario.getParada()));

                                        // The invoice goes under factura/empresa with a pushed
                                        // key. It holds method 2, status 1, no discount, the km,
                                        // duration and stop count, and the same amount in
                                        // facturado and montoTotal.
                                        mDatabaseFactura = FirebaseDatabase.getInstance().getReference("factura").child(empresa);
                                        keyFactura = mDatabaseFactura.push().getKey();
                                        mDatabaseFactura.child(keyFactura).setValue(hpFactura).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    // A persistent listener on the new invoice keeps the
                                                    // payment highlight in step with its metodo: 1
                                                    // highlights card, any other value highlights cash.
                                                    // It stays attached until btnEnviar removes it.
                                                    valueEventListenerFactura = mDatabaseFactura.child(keyFactura).addValueEventListener(new ValueEventListener() {

                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshot) {

                                                            factura = dataSnapshot.getValue(Factura.class);
                                                            if (factura.getMetodo() == 1) {
                                                                homePrincipalTaxista.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            if (Build.VERSION.SDK_INT < 16) {
                                                                                btnTarjeta.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                                btnEfectivo.setBackgroundDrawable(null);
                                                                            } else {
                                                                                btnTarjeta.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                                btnEfectivo.setBackground(null);
                                                                            }
                                                                        } catch (Exception e) {
                                                                        }
                                                                    }
                                                                });

                                                            } else {
                                                                homePrincipalTaxista.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            if (Build.VERSION.SDK_INT < 16) {
                                                                                btnTarjeta.setBackgroundDrawable(null);
                                                                                btnEfectivo.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                            } else {
                                                                                btnTarjeta.setBackground(null);
                                                                                btnEfectivo.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                                                                            }
                                                                        } catch (Exception e) {
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {

                                                        }
                                                    });
                                                    // State 6 is sent to the client only after the
                                                    // invoice has been written.
                                                    FirebaseServicioTaxista.enviarEstadoAlCliente(6);

                                                }
                                            }
                                        });

                                        // This UI update is queued as soon as the stop count
                                        // arrives, without waiting for the invoice write. It
                                        // resets the stage track to idle, closes the wait dialog,
                                        // fills the summary, re-enables the buttons and stops the
                                        // watchdog.
                                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                estadoTaxista = 1;
                                                btnEstado.setText("Estoy aqui");
                                                btnParada.setText("Parada");
                                                try {

                                                    linea2.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                                                    linea3.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                                                    linea4.setBackgroundColor(getResources().getColor(R.color.boton_estado));
                                                    carrito1.setVisibility(View.VISIBLE);
                                                    carrito2.setVisibility(View.INVISIBLE);
                                                    carrito3.setVisibility(View.INVISIBLE);
                                                    carrito4.setVisibility(View.INVISIBLE);

                                                    if (Build.VERSION.SDK_INT < 16) {

                                                        punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto4.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_vacio));

                                                    } else {
                                                        punto2.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto3.setBackground(getResources().getDrawable(R.drawable.punto_vacio));
                                                        punto4.setBackground(getResources().getDrawable(R.drawable.punto_vacio));

                                                    }


                                                } catch (Exception e) {
                                                }


                                                if (progressDialogPago != null) {
                                                    progressDialogPago.dismiss();
                                                }

                                                // The summary shows the rounded km, the service time
                                                // and the same total in all three amount labels.
                                                txtKmRecorrido.setText(df.format(kmRecorrido));
                                                txtTiempoRecorrido.setText(tiempoEnServicio);
                                                txtFacturado.setText(String.valueOf(Math.round(calculo) + (cantidadParada * montoTarifario.getParada())));
                                                txtMonto.setText(String.valueOf(Math.round(calculo) + (cantidadParada * montoTarifario.getParada())));
                                                txtMontoTotal.setText(String.valueOf(Math.round(calculo) + (cantidadParada * montoTarifario.getParada())));
                                                txtParadaRecorrida.setText(String.valueOf(cantidadParada));

                                                btnEstado.setEnabled(true);
                                                btnConfirmar.setEnabled(true);

                                                try {
                                                    if (asyntaskTiempoTarifario != null) {
                                                        asyntaskTiempoTarifario.setCorrer(false);
                                                        asyntaskTiempoTarifario.cancel(true);
                                                        asyntaskTiempoTarifario = null;
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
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
    }


    /**
     * Watchdog for the payment wait. Every three seconds it posts a tick to the UI thread. On the
     * fourth tick, about nine seconds after the first (ticks at 0, 3, 6 and 9 s), it stops. If the
     * wait dialog is still up and no notice is showing, it replaces the dialog with a connection
     * notice whose button runs servicioFinalizado again.
     */
    private class AsyntaskTiempoTarifario extends AsyncTask<Void, Void, Void> {

        private int tiempo = 0;
        private boolean correr = true;

        public AsyntaskTiempoTarifario() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The counter and the stop flag change inside the posted runnable, so the loop can
            // sleep once more after the fourth tick before it sees correr false.
            while (correr) {
                try {

                    homePrincipalTaxista.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tiempo += 1;
                            if (tiempo == 4) {
                                tiempo = 0;
                                correr = false;
                                try {

                                    if (progressDialogPago != null) {
                                        if (dialogCerrarTarifa == null) {
                                            // Dismissing the wait dialog nulls progressDialogPago
                                            // through its listener, so the retry from the notice
                                            // takes the full write path again.
                                            progressDialogPago.dismiss();
                                            viewXmlAlerta = homePrincipalTaxista.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);

                                            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                            lblMensaje.setText("Ha ocurrido un inconveniente con su internet. Por favor verifique.");
                                            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                            btnAceptarAlerta.setText("Aceptar");
                                            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialogCerrarTarifa.dismiss();
                                                    servicioFinalizado();
                                                }
                                            });


                                            dialogCerrarTarifa = new Dialog(homePrincipalTaxista,R.style.alert_solicitud);
                                            dialogCerrarTarifa.setContentView(viewXmlAlerta);
                                            dialogCerrarTarifa.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                            dialogCerrarTarifa.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                                            dialogCerrarTarifa.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    dialogCerrarTarifa = null;
                                                }
                                            });
                                            dialogCerrarTarifa.setCancelable(false);
                                            dialogCerrarTarifa.show();
                                        }

                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                }
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                }

            }
            return null;
        }

        @Override
        protected void onCancelled() {
            if (this.getStatus() != Status.FINISHED) {
                this.cancel(true);
            }
        }

        public void setCorrer(boolean correr) {
            this.correr = correr;
        }
    }


    /**
     * Switches from the offer panel to the client panel for an accepted trip. It acts only while
     * the client panel is invisible, so a second call for the same trip changes nothing. On the UI
     * thread it sets stage 2, stops the offer timer, shows the pickup address with its reference,
     * frees map movement and attaches the chat. It also draws the client marker and a route from
     * the taxi when none exists, and starts KmYtiempo for the distance and time labels.
     */
    private void setLyoutCliente() {

        if (lyout_cliente_recibido.getVisibility() == View.INVISIBLE) {
            homePrincipalTaxista.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        estadoTaxista = 2;
                        btnEstado.setEnabled(true);
                        if (tiempoNuevoServicio != null) {
                            tiempoNuevoServicio.setCorrer(false);
                            tiempoNuevoServicio.setTiempo(0);
                            tiempoNuevoServicio.cancel(true);
                            tiempoNuevoServicio = null;
                        }

                        lyout_nuevo_servicio.setVisibility(View.INVISIBLE);
                        txtDireccion.setText(solicitud.getDireccion() + ". " + solicitud.getRef());
                        lyout_cliente_recibido.setVisibility(View.VISIBLE);
                        homePrincipalTaxista.movilidadDelmapa();

                        inicialChat();

                        txtTMetro.setText("0");

                        if (getMoCliente == null) {
                            moCliente = new MarkerOptions();
                            moCliente.icon(BitmapDescriptorFactory.fromResource(R.drawable.clte_ico));
                            getMoCliente = homePrincipalTaxista.getmMap().addMarker(moCliente.position(new LatLng(solicitud.getLat(), solicitud.getLng())));
                            Distancia distancia = new Distancia(homePrincipalTaxista.getGetMoTaxista().getPosition().latitude, homePrincipalTaxista.getGetMoTaxista().getPosition().longitude
                                    , getMoCliente.getPosition().latitude, getMoCliente.getPosition().longitude);
                            marcarPuntosDinamico = new MarcarPuntosDinamico(distancia);
                            marcarPuntosDinamico.setMain(homePrincipalTaxista);
                            marcarPuntosDinamico.setmMap(homePrincipalTaxista.getmMap());
                            marcarPuntosDinamico.setPolyline(polyline);
                            marcarPuntosDinamico.setPolylineOptions(polylineOptions);
                            marcarPuntosDinamico.setTxtKm(txtKm);
                            marcarPuntosDinamico.setTxtTiempo(txtTiempo);

                            marcarPuntosDinamico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                        // Reached after the block above, so it runs whenever a client marker
                        // exists, whether it is new or kept from before.
                        if (getMoCliente != null) {
                            Distancia distancia = new Distancia(homePrincipalTaxista.getGetMoTaxista().getPosition().latitude, homePrincipalTaxista.getGetMoTaxista().getPosition().longitude
                                    , getMoCliente.getPosition().latitude, getMoCliente.getPosition().longitude);
                            KmYtiempo kmYtiempo = new KmYtiempo(distancia);
                            kmYtiempo.setMain(homePrincipalTaxista);
                            kmYtiempo.setTxtKm(txtKm);
                            kmYtiempo.setTxtTiempo(txtTiempo);
                            kmYtiempo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }



    /**
     * Listens to the trip's chat thread under mensajeria/empresa/servicios/request id.
     * onChildAdded also fires for messages already stored when the listener is attached, not only
     * for new ones.
     */
    private void inicialChat() {
        // A listener attached before (the client panel opened it, then the restore) is removed
        // first, so each message is handled once and limpiarChat leaves none behind.
        limpiarChat();
        mDatabaseChat = FirebaseDatabase.getInstance().getReference("mensajeria").child(empresa).child("servicios").child(HomePrincipalTaxista.getIdSolicitud());
        childEventListenerChat = mDatabaseChat.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                mensajeChat = dataSnapshot.getValue(MensajeChat.class);


                // With no chat screen alive, each message is saved in the local database with flag
                // 1, and the chat is opened once. intentChat stays set after that, so later
                // messages are only saved until setIntentChatNull clears it.
                if (ActivityChat.getMain() == null && mensajeChat != null) {
                    try {
                        // The Firebase key becomes the message id in the local store.
                        mensajeChat.setId(dataSnapshot.getKey());
                        dataBaseLocal = new DataBaseLocal(homePrincipalTaxista);
                        dataBaseLocal.abrir();
                        dataBaseLocal.guardarMensajes(mensajeChat, 1);
                    } catch (Exception e) {
                    } finally {
                        // The local database is closed in finally, even when saving fails.
                        try {
                            dataBaseLocal.cerrar();
                        } catch (Exception e) {
                        }
                    }

                    if (intentChat == null) {
                        intentChat = new Intent(homePrincipalTaxista, ActivityChat.class);
                        intentChat.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        extras = new Bundle();
                        extras.putString("canal", "servicios");
                        extras.putString("subCanal", HomePrincipalTaxista.getIdSolicitud());
                        intentChat.putExtras(extras);
                        startActivity(intentChat);
                    }
                } else if (ActivityChat.getMain() != null && mensajeChat != null) {

                    // When the chat exists but is minimised, the driver gets a notification and
                    // the badge. A chat that is open in front gets nothing from this listener.
                    if (ActivityChat.isMinimizada()) {
                        intentChat = new Intent(homePrincipalTaxista, ActivityChat.class);
                        intentChat.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        extras = new Bundle();
                        extras.putString("canal", "servicios");
                        extras.putString("subCanal", HomePrincipalTaxista.getIdSolicitud());
                        intentChat.putExtras(extras);
                        mostrarNotificacion("Nuevo Mensaje", mensajeChat.getMensaje(), intentChat);
                        imgNuevoMensaje.setVisibility(View.VISIBLE);

                    }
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
    }

    /**
     * Removes the chat listener if one is attached and clears both references. With nothing
     * attached it does nothing.
     */
    private void limpiarChat() {
        try {

            if (childEventListenerChat != null) {
                mDatabaseChat.removeEventListener(childEventListenerChat);
                mDatabaseChat = null;
                childEventListenerChat = null;
            }
        } catch (Exception e) {
        }
    }



    /**
     * The chat listener goes with the view. The fragment that the home makes anew (a turn of the
     * phone) listens again when its trip is restored.
     */
    @Override
    public void onDestroyView() {
        limpiarChat();
        super.onDestroyView();
    }

    public void setHomePrincipalTaxista(HomePrincipalTaxista homePrincipalTaxista) {
        this.homePrincipalTaxista = homePrincipalTaxista;
    }

    /**
     * Hands the trip back. It collapses the options panel, hides the client panel, calls
     * listaNegra and sends state 7, then resets the screen. State 7 is one of the two request
     * states that aceptarSolicitud accepts.
     */
    public void relevo(){
        if (lyoutOpciones.getVisibility() == View.VISIBLE) {
            btnMasOpciones.callOnClick();
        }
        lyout_cliente_recibido.setVisibility(View.INVISIBLE);

        FirebaseServicioTaxista.listaNegra();
        FirebaseServicioTaxista.enviarEstadoAlCliente(7);
        setDefaultSolicitud();
    }

    /**
     * Called by the finish tap. It closes the options panel and the client panel before
     * servicioFinalizado prices the trip.
     */
    public void finalizarServicio(){
        if (lyoutOpciones.getVisibility() == View.VISIBLE) {
            btnMasOpciones.callOnClick();
        }
        lyout_cliente_recibido.setVisibility(View.INVISIBLE);

        servicioFinalizado();
    }

    //true para cerrar
    public boolean pressBack() {
        // Back first closes an open options panel and returns false, so the caller keeps the
        // screen. With the panel already closed it returns true.
        boolean minimizar = true;
        if (lyoutOpciones.getVisibility() == View.VISIBLE) {
            btnMasOpciones.callOnClick();
            minimizar = false;
        }

        return minimizar;
    }



    /**
     * Shows the rating panel and highlights cash as the payment method.
     */
    private void habilitarComentario(){
        lyoutCalificacion.setVisibility(View.VISIBLE);
        try {
            if (Build.VERSION.SDK_INT < 16) {
                btnTarjeta.setBackgroundDrawable(null);
                btnEfectivo.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
            } else {
                btnTarjeta.setBackground(null);
                btnEfectivo.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
            }
        } catch (Exception e) {

        }
    }

    public TextView getLblEstatus() {
        return lblEstatus;
    }

    public int getEstadoTaxista() {
        return estadoTaxista;
    }

    /**
     * Pads a clock part to two digits for the HH:MM:SS timers: 7 gives "07" and 12 gives "12".
     */
    public String getString2 (int numero)
    {
        if(numero<=9)
        {
            return "0"+String.valueOf(numero);
        }
        else
        {
            return ""+String.valueOf(numero);
        }
    }

    public void setEstadoTaxista(int estadoTaxista) {
        this.estadoTaxista = estadoTaxista;
    }

    public TextView getTxtmetro() {
        return txtTMetro;
    }

    /**
     * Alerts the driver to a chat message. It shows the badge, wakes the screen, vibrates, plays
     * beep.mp3 from the assets and posts a notification that reopens the chat.
     */
    private void mostrarNotificacion(String temp, String mensaje, Intent objto) {

        imgNuevoMensaje.setVisibility(View.VISIBLE);

        notiTitulo = homePrincipalTaxista.getResources().getString(R.string.noti_titulo);
        notiContenido = homePrincipalTaxista.getResources().getString(R.string.noti_contenido);
        notiTemp = homePrincipalTaxista.getResources().getString(R.string.noti_temp);


        // A wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. It is released
        // right away, so the screen then follows its normal timeout.
        screenLock = ((PowerManager) homePrincipalTaxista.getSystemService(Context.POWER_SERVICE))
                .newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "TAG");
        screenLock.acquire();

        screenLock.release();

        try {
            // vibrador and mp act as busy flags. While a beep is playing, both are non-null, so a
            // new message neither vibrates nor beeps again. The completion listener releases the
            // player and clears both.
            if (vibrador == null) {
                vibrador = (Vibrator) homePrincipalTaxista.getSystemService(Context.VIBRATOR_SERVICE);
                vibrador.vibrate(1500);
            }
        } catch (Exception e) {
        }

        try {
            if (mp == null) {
                afd = homePrincipalTaxista.getAssets().openFd("beep.mp3");
                mp = new MediaPlayer();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                        mp = null;
                        vibrador = null;
                    }
                });
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.prepare();
                mp.start();
            }
        } catch (Exception e) {
        }
        // The chat intent gets bring-to-front and single-top flags, so tapping the notification
        // returns to the existing chat screen.
        activityNotificacion = objto;
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with the latest chat intent.
        pendingIntent = PendingIntent
                .getActivity(homePrincipalTaxista, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager = (NotificationManager) homePrincipalTaxista.getSystemService(Context.NOTIFICATION_SERVICE);

        notification = new NotificationCompat.Builder(homePrincipalTaxista)
                .setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(temp)
                .setContentText(mensaje)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(homePrincipalTaxista.getResources(),
                        R.mipmap.ic_launcher))
                .build();

        // With notification id 1, each new message replaces the previous notification.
        // FLAG_AUTO_CANCEL removes it when tapped, and the LED blinks blue, two seconds on and two
        // seconds off.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        notificationManager.notify(1, notification);
    }


    /**
     * Lets inicialChat open the chat again on the next message, and hides the badge.
     */
    public void setIntentChatNull() {
        intentChat = null;
        extras = null;
        imgNuevoMensaje.setVisibility(View.INVISIBLE);
    }

    public Solicitud getSolicitud() {
        return solicitud;
    }

    /**
     * Restarts at Inicio. CLEAR_TOP with SINGLE_TOP drops any activities above an existing Inicio,
     * and the host then finishes.
     */
    public void resetear() {

        Intent intentActivity = new Intent(homePrincipalTaxista, Inicio.class);
        intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intentActivity);
        homePrincipalTaxista.finish();
    }

    /**
     * One-minute timeout for an offer. The first pass raises tiempo to 1 and sleeps 60 s. The next
     * pass sees 1 and, on the UI thread, resets the screen and passes 0 to recibirNuevoServicio.
     */
    private class TiempoNuevoServicio extends AsyncTask<Void, Void, Void> {

        private int tiempo = 0;

        public int getTiempo() {
            return tiempo;
        }

        public void setTiempo(int tiempo) {
            this.tiempo = tiempo;
        }

        private boolean correr = true;


        public TiempoNuevoServicio() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            while (correr) {

                try {
                    if (tiempo == 1) {
                        correr = false;
                        homePrincipalTaxista.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                setDefaultSolicitud();
                                FirebaseServicioTaxista.recibirNuevoServicio(0);
                                TiempoNuevoServicio.this.cancel(true);
                            }
                        });
                    }
                    tiempo++;
                    // cancel(true) only interrupts this sleep, and the catch swallows the
                    // interruption. This is why every caller also sets correr to false, which is
                    // what ends the loop.
                    Thread.sleep(60000);
                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            if (this.getStatus() != AsyncTask.Status.FINISHED) {
                this.cancel(true);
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
     * Counts stop time once a second from the given start. It carries 60 seconds into a minute and
     * 60 minutes into an hour, so 00:00:59 becomes 00:01:00. It shows nothing and only updates
     * tiempoEspera. The first tick comes before the first sleep, so the count moves one second as
     * soon as it starts.
     */
    private final class AsynTaskParada extends AsyncTask<Void, Void, Void> {
        private String tiempo;
        private boolean correr = true;
        private int hora = 0;
        private int min = 0;
        private int seg = 0;

        public AsynTaskParada() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            while (correr) {

                seg++;
                if(seg==60)
                {
                    min++;
                    seg=0;
                }
                if(min==60)
                {
                    min=0;
                    hora++;
                }

                tiempo = getString2(hora) + ":" + getString2(min) + ":" + getString2(seg);

                tiempoEspera = tiempo;

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

            }
            return null;
        }

        public void setCorrer(boolean correr) {
            this.correr = correr;
        }

        public void setHora(int hora) {
            this.hora = hora;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public void setSeg(int seg) {
            this.seg = seg;
        }
    }


    /**
     * The same second counter, used for time in service. It posts each value to lblTiempoParada on
     * the UI thread and keeps the last value in tiempo for the invoice. Resuming from the label
     * text works because the label changes only through this task and stays frozen during a stop.
     */
    private final class AsynTaskTiempoServicio extends AsyncTask<Void, Void, Void> {
        private String tiempo;
        private boolean correr = true;
        private int hora = 0;
        private int min = 0;
        private int seg = 0;
        private TextView lblTiempoParada;

        public AsynTaskTiempoServicio() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            while (correr) {

                seg++;
                if(seg==60)
                {
                    min++;
                    seg=0;
                }
                if(min==60)
                {
                    min=0;
                    hora++;
                }

                tiempo = getString2(hora) + ":" + getString2(min) + ":" + getString2(seg);

                // The posted runnable reads hora, min and seg when it runs, so the label can be
                // one tick ahead of tiempo.
                lblTiempoParada.post(new Runnable() {
                    @Override
                    public void run() {
                        lblTiempoParada.setText(getString2(hora) + ":" + getString2(min) + ":" + getString2(seg));
                    }
                });


                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }

            }
            return null;
        }

        public void setCorrer(boolean correr) {
            this.correr = correr;
        }

        public String getTiempo() {
            return tiempo;
        }

        public void setLblTiempoParada(TextView lblTiempoParada) {
            this.lblTiempoParada = lblTiempoParada;
        }

        public void setHora(int hora) {
            this.hora = hora;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public void setSeg(int seg) {
            this.seg = seg;
        }
    }

    /**
     * Takes a personalised request only while neither an offer nor a trip is on screen. Its key
     * becomes the temporary and the current request id. The request is then read once, stored here
     * and in FirebaseServicioTaxista, and servicioDisponible is called.
     */
    public void verificarServicioDeEntrada(final ServicioPersonalizado serv) {
        homePrincipalTaxista.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lyout_nuevo_servicio.getVisibility() != View.VISIBLE && lyout_cliente_recibido.getVisibility() != View.VISIBLE) {
                    FirebaseServicioTaxista.setKeyTemporalSolicitud(serv.getServicio_key());
                    HomePrincipalTaxista.setIdSolicitud(serv.getServicio_key());
                    FirebaseDatabase.getInstance().getReference("solicitudes").child(serv.getEmpresa()).child(serv.getServicio_key()).
                            addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    try {
                                        solicitud = dataSnapshot.getValue(Solicitud.class);
                                        FirebaseServicioTaxista.setSolicitud(solicitud);

                                        FirebaseServicioTaxista.servicioDisponible();

                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                }
            }
        });
    }

/**
 * Moves the screen to stage 3, 4 or 5, re-enabling btnEstado with the label of the next step.
 * Stage 3 shows Abordar. Stage 4 shows Iniciar Servicio and switches to the destination route.
 * Stage 5 starts the service timer and shows Finalizar Servicio. Any other value changes nothing,
 * so the button stays disabled until btnEstadoError.
 */
public void habilitarBtnEstado(int estado){
    switch (estado) {
                case 3:
                    estadoTaxista = 3;
                    btnEstado.setEnabled(true);
                    btnEstado.setText("Abordar");
                    try {
                        linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                        carrito1.setVisibility(View.INVISIBLE);
                        carrito2.setVisibility(View.VISIBLE);

                        if (Build.VERSION.SDK_INT < 16) {

                            punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        } else {
                            punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 4:
                    estadoTaxista = 4;

                    btnEstado.setEnabled(true);

                    btnEstado.setText("Iniciar Servicio");
                    try {
                        // A null request is checked here as well. Without a destination, only the
                        // stage track moves on.
                        if (solicitud != null && solicitud.getLatDestino() != 0 && solicitud.getLngDestino() != 0) {
                            txtDireccion.setText(solicitud.getDireccionDestino());
                            lblRecogerDestino.setText("Destino");

                            homePrincipalTaxista.getmMap().clear();
                            markerOptionsPuntoA = new MarkerOptions();
                            markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
                            getMarketPuntoA = homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoA.position(new LatLng(solicitud.getLat(), solicitud.getLng())));
                            markerOptionsPuntoB = new MarkerOptions();
                            markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
                            getMarketPuntoB = homePrincipalTaxista.getmMap().addMarker(markerOptionsPuntoB.position(new LatLng(solicitud.getLatDestino(), solicitud.getLngDestino())));


                            polyline = null;
                            polylineOptions = null;
                            moCliente = null;
                            getMoCliente = null;

                            markerTaxistaTemp = new MarkerOptions();
                            // Only the icon load is guarded; the taxi marker is added even without
                            // its icon.
                            try{
                                markerTaxistaTemp.icon(BitmapDescriptorFactory.fromResource(R.drawable.carrito_taxista));
                            }catch (Exception e){}
                            getMarkerTaxistaTemp = homePrincipalTaxista.getmMap().addMarker(markerTaxistaTemp.position(new LatLng(homePrincipalTaxista.getMLastLocation().getLatitude(), homePrincipalTaxista.getMLastLocation().getLongitude())));
                            homePrincipalTaxista.setMoTaxista(markerTaxistaTemp);
                            homePrincipalTaxista.setGetMoTaxista(getMarkerTaxistaTemp);

                            homePrincipalTaxista.getmMap().getUiSettings().setAllGesturesEnabled(true);

                            marcarPuntosDinamico = new MarcarPuntosDinamico(new Distancia(solicitud.getLat(), solicitud.getLng(), solicitud.getLatDestino(), solicitud.getLngDestino()));
                            marcarPuntosDinamico.setMain(homePrincipalTaxista);
                            marcarPuntosDinamico.setmMap(homePrincipalTaxista.getmMap());
                            marcarPuntosDinamico.setPolyline(polyline);
                            marcarPuntosDinamico.setPolylineOptions(polylineOptions);
                            marcarPuntosDinamico.setTxtKm(txtKm);
                            marcarPuntosDinamico.setTxtTiempo(txtTiempo);

                            marcarPuntosDinamico.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }catch (Exception e){}

                    try {
                        linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                        linea3.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                        carrito1.setVisibility(View.INVISIBLE);
                        carrito2.setVisibility(View.INVISIBLE);
                        carrito3.setVisibility(View.VISIBLE);

                        if (Build.VERSION.SDK_INT < 16) {

                            punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                            punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        } else {
                            punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                            punto3.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        }
                    } catch (Exception e) {
                    }


                    break;
                case 5:

                    btnEstado.setEnabled(true);
                    estadoTaxista = 5;
                    // Stop time starts over for this trip, so the first Parada counts from
                    // 00:00:00.
                    tiempoEspera = "00:00:00";

                    asynTaskTiempoServicio = new AsynTaskTiempoServicio();
                    asynTaskTiempoServicio.setLblTiempoParada(txtParada);
                    asynTaskTiempoServicio.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    lyoutKilometaje.setVisibility(View.INVISIBLE);
                    lblBordeEstilo.setVisibility(View.INVISIBLE);
                    lyoutParada.setVisibility(View.VISIBLE);
                    btnEstado.setText("Finalizar Servicio");
                    try {
                        linea2.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                        linea3.setBackgroundColor(getResources().getColor(R.color.barra_inferior));
                        linea4.setBackgroundColor(getResources().getColor(R.color.barra_inferior));

                        carrito1.setVisibility(View.INVISIBLE);
                        carrito2.setVisibility(View.INVISIBLE);
                        carrito3.setVisibility(View.INVISIBLE);
                        carrito4.setVisibility(View.VISIBLE);


                        if (Build.VERSION.SDK_INT < 16) {

                            punto2.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                            punto3.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                            punto4.setBackgroundDrawable(getResources().getDrawable(R.drawable.punto_lleno));
                        } else {
                            punto2.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                            punto3.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                            punto4.setBackground(getResources().getDrawable(R.drawable.punto_lleno));
                        }
                    } catch (Exception e) {
                    }
                    break;

            }
}

    /**
     * Re-enables btnEstado without changing the stage, so the same step can be tapped again.
     */
    public void btnEstadoError() {
        btnEstado.setEnabled(true);
    }
}
