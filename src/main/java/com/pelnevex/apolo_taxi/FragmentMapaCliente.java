/*
 * Runs the client side of a ride request on the map screen. It covers picking the pickup and
 * destination points, showing fares from the tariff table, sending the request through
 * FirebaseServicioClte and waiting about a minute for a driver, then following the driver's states
 * and closing with the invoice, payment method and star rating. The host HomePrincipalCliente owns
 * the map, location and drawer, and it must be set with setHomePrincipalCliente before
 * onCreateView runs. A typical run goes imgViewPedir or an address pick, then pedirServicio,
 * btnSolicitud and its address dialog, solicitar, btnAceptar with enviarSolicitud,
 * taxistaRecibido, estadoDelTaxista for states 3 to 7, limpiarMapa, btnConfirmar and btnEnviar.
 * Marker A, marker B, the static route polyline and the single dialogViewXmlAlerta slot are shared
 * by all these paths, and each reset path nulls the marker fields while the map is cleared.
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
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import adaptador.PlaceAutocompleteAdapter;

import control.CalcularDistancia;
import control.CargarImagen;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import modelo.DataBaseLocal;
import modelo.Distancia;
import modelo.Factura;
import modelo.ListaLatLgn;
import modelo.MensajeChat;
import modelo.MontoTarifario;
import modelo.Solicitud;
import modelo.SolicitudEnvia;
import modelo.Taxista;

import servicio.FirebaseServicioClte;

import servidor.AsyncTaskGeolocalizacion;
import servidor.MarcarPuntos;

public class FragmentMapaCliente extends Fragment {

    /**
     * Static, so the inflated layout outlives a single fragment instance. Every view field below
     * is looked up in it, and onCreateView detaches it from its old parent before inflating again.
     */
    private static View rootView;
    /**
     * Static flag returned by isRestaurado. restaurar sets it to true after rebuilding an ongoing
     * request. onCreateView, getLyoutDefault and habilitarMap set it back to false, so it is true
     * only between a restore and the next reset of the screen.
     */
    private static boolean restaurado = false;

    /**
     * Static, so the drawn route is shared by every instance. dibujarPuntos removes the previous
     * polyline before adding a new one, and the reset paths set both fields to null once the host
     * has cleared the map.
     */
    private static PolylineOptions polylineOptions;
    private static Polyline polyline;
    protected LayoutInflater padre;
    private Taxista taxista;
    /**
     * Company key: the R.string.empresa value with every ".com" removed, so "example.com" becomes
     * "example". It is used as a path segment under tarifario, factura and mensajeria, and
     * Realtime Database keys may not contain a dot.
     */
    private String empresa;
    private HomePrincipalCliente homePrincipalCliente;
    /**
     * Set to this in onCreateView and handed to MarcarPuntos in setPuntoA and setPuntoB, so the
     * route task has the fragment.
     */
    private FragmentMapaCliente main;
    /**
     * Progress dialog shown while btnSolicitud waits for the pickup address. It is not cancelable,
     * so only code can close it. Its dismiss listener nulls this field and opens the detail panel,
     * and the host reaches it through getPdRecoger.
     */
    private ProgressDialog pdRecoger;
    private MarkerOptions markerOptionsCliente, markerOptionsPuntoA, markerOptionsPuntoB;
    /**
     * Marker A is the pickup and marker B the destination, and a null field means that marker is
     * absent. setPuntoA, setPuntoB, habilitarBusqueda and restaurar create them, and the reset
     * paths null them after clearing the map. For that reason, code checks for null before reading
     * a position.
     */
    private Marker getMarketCliente, getMarketPuntoA, getMarketPuntoB;

    private Animation animation, animationEspera, animationSlide;
    private ImageButton btnCerrarDireccion, btnBuscarDestino, btnMasOpciones;
    private LinearLayout lyout_panel_solicitud, lyout_demo, lyoutTarifario, lyoutTarifarioMinibus, lyoutEspera, lyoutDireccionAutocompleta, lyoutOpciones, lyoutTaxistaRecibido;
    private LinearLayout lyoutCarro, lyoutMinibus, lyoutMinibus1, lyoutMinibus2, lyoutMinibus3, lyoutMinibus4, lyoutJeepeta, lyoutCamioneta, lyoutTipoVehiculo, lyoutTipoMinibus;
    private LinearLayout lyout_solicitud_clte, lyoutCancelar, lyoutEstimado, lyoutCalificacion, lyoutServicioFinalizado, lyoutIcoChatClte, lyoutKm, lyoutIcollamarChof;
    private RelativeLayout lyout_panel_clte, lyout_enviando_solicitud, lyout_destino, lyout_direccion;
    private ImageView imgViewIcoClte, imgViewUbicacion, imgViewEnEspera, btnEfectivo, btnTarjeta, imgViewPedir, imgViwMenu, imgChoferFinalizado, imgNuevoMensaje;
    private ImageView imgVehiculo, imgChofer, imgLogo, imgEstrellaCal1, imgEstrellaCal2, imgEstrellaCal3, imgEstrellaCal4, imgEstrellaCal5;

    private Button btnAceptar, btnCancelar, btnEnviar, btnConfirmar, btnSolicitud, btnCancelarAlerta, btnAceptarAlerta;
    private Button btnCancelarSolicitudEnEspera, btnCancelarEstimado, btnCancelarServicio;
    private EditText txtDetalle;
    private TextView lblEstadoSolicitud, lblMensaje, lblKmTarifa, lblEstatus, txtKm, txtDescontado;
    private TextView txtNombreChofer, txtNombreTaxista, txtMonto, txtMontoTotal, txtFacturado, txtMontoEstimado, txtKmRecorrido;
    /**
     * Holds one dialog at a time. Every confirmation and notice is built only while this is null,
     * and each dialog's dismiss listener sets it back to null. A dialog asked for while another is
     * open is simply not shown.
     */
    private Dialog dialogViewXmlAlerta;
    private EditText txtDireccion;
    private AutoCompleteTextView txtDireccionTemp;
    private AutoCompleteTextView txtDireccionTempDestino;
    /**
     * latSolicitudA and lngSolicitudA hold the device position, while latSolicitud and
     * lngSolicitud hold the pickup point. The imgViewPedir listener rounds both pairs to five
     * decimals before the distance check.
     */
    private double latSolicitud, lngSolicitud, latSolicitudA, lngSolicitudA;
    private double resDistancia;
    private BigDecimal bdLatA, bdLngA, bdLat, bdLng, bdResDistancia;

    private DatabaseReference mDatabaseFactura, mDatabaseCalificacion;
    /**
     * Set by limpiarMapa or limpiarRestaurado from the matching factura row. The payment and
     * confirm buttons update that row through mDatabaseFactura.child(keyFactura), so one of those
     * lookups must have run first.
     */
    private String keyFactura, keyCalificacion;
    private HashMap<String, Object> hpFactura, envioDeCalificacion;
    /**
     * tipoSeleccionado and cantidadSeleccionada travel together. The vehicle buttons set the pairs
     * 1/1, 3/1, 4/1, 2/8, 212/12, 216/16 and 224/24, and enviarSolicitud copies both into the
     * request. calificacion is the star rating, from 1 to 5. posicionActual is 1 when the pickup
     * is near the device and 0 when the user confirmed a farther point.
     */
    private int tipoSeleccionado, calificacion, cantidadSeleccionada, posicionActual;
    private InputMethodManager imm;
    /**
     * yTemp is the last Y position the panel was dragged to. It is written on ACTION_MOVE and read
     * on ACTION_UP.
     */
    private float yTemp;
    /**
     * Offset between the panel's Y and the finger's raw Y, taken at ACTION_DOWN, so the panel
     * keeps the grab point under the finger instead of jumping.
     */
    private float _yDelta;
    /**
     * Chat intent. inicialChat opens the chat activity only while this is null, and
     * setIntentChatNull clears it again.
     */
    private Intent intentChat;
    private Bundle extras;
    private ViewGroup parent;
    private Locale spanish;
    private EditText txtNotaCalificacion;
    private TextView txtTiempo;
    private PlaceAutocompleteAdapter autocompletaOrigen;
    private PlaceAutocompleteAdapter autocompletaDestino;
    /**
     * Live listener on tarifario/<empresa> together with its reference. dibujarPuntos replaces
     * them and getLyoutDefault removes them, so at most one tariff listener is attached at a time.
     */
    private ChildEventListener childTarifario;
    private DatabaseReference dbTarifario;
    private SolicitudEnvia solicitudEnvia;
    /**
     * The wait timer of the last sent request. cancelarEnvio and taxistaRecibido stop it, and each
     * send creates a new one.
     */
    private TiempoDeEspera tiempoDeEspera;
    private View                 viewXmlAlerta;
    
    //PUNTOS A Y B
    private static Address                  addressPuntos;
    /**
     * Static geocoding state, written from the worker thread in getAutoDireccion. The static
     * AsyncTaskGeolocalizacion is the fallback used when the first address line comes back null.
     */
    private static List<Address>            addressesPuntos;
    private static AsyncTaskGeolocalizacion asyncTaskGeolocalizacion;
    private static Geocoder                 geocoderPuntos;
    private CameraPosition       camPosition;
    private MarcarPuntos         marcarRutaTaxista;
    /**
     * Which point was set last: 1 for A, 2 for B. dibujarPuntos reads it to decide which marker's
     * info window to show.
     */
    private int    ultimoPunto;
    private float calcularTarifa;
    private MontoTarifario montoTarifario;
    private CargarImagen photoChofer;
    private CargarImagen photoVehiculo;
    private double total;
    private TextView txtTarifa1;
    private TextView txtTarifa12;
    private TextView txtTarifa16;
    private TextView txtTarifa2;
    private TextView txtTarifa24;
    private TextView txtTarifa3;
    private TextView txtTarifa4;
    private TextView txtTarifa8;
    private TextView txtVehiculo;
    /**
     * Kept apart from dialogViewXmlAlerta so the cancellation notice can show whatever else was
     * open. Case 7 of estadoDelTaxista dismisses the other dialog first.
     */
    private Dialog dialogViewXmlAlertaCancelacion;
    private Solicitud solicitud;
    private TextView txtTiempoRecorrido, txtParadaRecorrida;
    private Factura factura;
    private MensajeChat mensajeChat;
    private DatabaseReference mDatabaseChat;
    private ChildEventListener childEventListenerChat;
    private DataBaseLocal dataBaseLocal;

    /**
     * Static wake lock, made anew for each notification and released right after it is acquired.
     */
    private static PowerManager.WakeLock screenLock;

    /*NOTIFICACION*/
    private Notification notification;
    private NotificationManager notificationManager;
    private PendingIntent pendingIntent;
    private Intent activityNotificacion;
    private AssetFileDescriptor afd;
    private CharSequence notiTitulo;
    private CharSequence notiContenido;
    private CharSequence notiTemp;
    /**
     * vibrador and mp double as "alert in progress" flags. mostrarNotificacion vibrates and plays
     * only while each is null, and the player's completion listener resets both.
     */
    private Vibrator vibrador;
    private MediaPlayer mp;

    private ViewGroup viewGroupPadre;

    /**
     * Inflates the layout, looks up the views and attaches every listener. The lookups and
     * listeners share large try blocks, so a missing id silently stops the setup of every view
     * after it in that block.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        main = this;
        // A freshly created view has no restored request yet.
        restaurado = false;
        spanish = new Locale("es", "ES");

        padre = inflater;
        viewGroupPadre = container;

        // The rating starts at one star, which matches the star images that getLyoutDefault
        // resets.
        calificacion = 1;

        // If the inflate below throws, the old static view is returned instead. It must have no
        // parent by then, or adding it to the new container throws IllegalStateException.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // Runs outside any try. Without the host set first, this throws and the fragment gets no
        // view.
        empresa = homePrincipalCliente.getResources().getString(R.string.empresa);
        empresa = empresa.replace(".com", "");

        // Inflate failures are swallowed. rootView then keeps the previous view, or stays null on
        // a first run, and the lookups below fail inside their try blocks.
        try {
            rootView = inflater.inflate(R.layout.activity_maps_cliente, container, false);
        } catch (Exception e) {
        }

        //Layout tarifario
        try {
            lyoutKm = (LinearLayout) rootView.findViewById(R.id.lyoutKm);
            lblKmTarifa = (TextView) rootView.findViewById(R.id.lblKmTarifa);
            imgChoferFinalizado = (ImageView) rootView.findViewById(R.id.imgChoferFinalizado);
            txtTarifa1 = (TextView) rootView.findViewById(R.id.txtTarifa1);
            txtTarifa2 = (TextView) rootView.findViewById(R.id.txtTarifa2);
            txtTarifa3 = (TextView) rootView.findViewById(R.id.txtTarifa3);
            txtTarifa4 = (TextView) rootView.findViewById(R.id.txtTarifa4);
            txtTarifa8 = (TextView) rootView.findViewById(R.id.txtTarifa8);
            txtTarifa12 = (TextView) rootView.findViewById(R.id.txtTarifa12);
            txtTarifa16 = (TextView) rootView.findViewById(R.id.txtTarifa16);
            txtTarifa24 = (TextView) rootView.findViewById(R.id.txtTarifa24);
            lyoutTarifario = (LinearLayout) rootView.findViewById(R.id.lyoutTarifario);
            lyoutTarifarioMinibus = (LinearLayout) rootView.findViewById(R.id.lyoutTarifarioMinibus);
        } catch (Exception e) {
        }

        try {
            //Metodo de pago
            btnTarjeta = (ImageView) rootView.findViewById(R.id.btnTarjeta);
            // btnTarjeta highlights itself and writes metodo 1 into the current factura row.
            // btnEfectivo below does the same with metodo 2. Both need mDatabaseFactura and
            // keyFactura from limpiarMapa or limpiarRestaurado, and btnEnviar sets
            // mDatabaseFactura back to null.
            btnTarjeta.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        // setBackground exists from API 16 (Jelly Bean), so older devices use
                        // setBackgroundDrawable. The same split recurs for every highlight in this
                        // class.
                        if (Build.VERSION.SDK_INT < 16) {
                            btnTarjeta.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackgroundDrawable(null);
                        } else {
                            btnTarjeta.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackground(null);
                        }
                    } catch (Exception e) {
                    }

                    // updateChildren changes only the metodo child and leaves the rest of the
                    // factura row as it is.
                    hpFactura = new HashMap<>();
                    hpFactura.put("metodo", 1);
                    mDatabaseFactura.child(keyFactura).updateChildren(hpFactura);

                }
            });

            btnEfectivo = (ImageView) rootView.findViewById(R.id.btnEfectivo);
            btnEfectivo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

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

                    hpFactura = new HashMap<>();
                    hpFactura.put("metodo", 2);
                    mDatabaseFactura.child(keyFactura).updateChildren(hpFactura);
                }
            });

            imgNuevoMensaje = (ImageView) rootView.findViewById(R.id.imgNuevoMensaje);
            imgNuevoMensaje.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the chat for the current request with canal "servicios" and subCanal
                    // set to the request id. That is the same path inicialChat listens on.
                    intentChat = new Intent(homePrincipalCliente, ActivityChat.class);
                    intentChat.setFlags(541065216);
                    extras = new Bundle();
                    extras.putString("canal", "servicios");
                    extras.putString("subCanal", homePrincipalCliente.getIdSolicitud());
                    intentChat.putExtras(extras);

                    startActivity(intentChat);

                    imgNuevoMensaje.setVisibility(View.INVISIBLE);

                    // Clears the message notification that mostrarNotificacion posted, because the
                    // chat is now open.
                    homePrincipalCliente.eliminarNotificaciones();
                }
            });

            //Hablar Conductor
            lyoutIcollamarChof = (LinearLayout) rootView.findViewById(R.id.lyoutIcollamarChof);
            // Asks before calling the driver. On yes, it closes the options panel and dials the
            // driver's phone.
            lyoutIcollamarChof.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (dialogViewXmlAlerta == null) {
                        viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);

                        lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                        lblMensaje.setText("Deseas continuar con la llamada? .");

                        btnCancelarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
                        btnCancelarAlerta.setText("No");
                        btnCancelarAlerta.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialogViewXmlAlerta.dismiss();
                            }
                        });

                        btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                        btnAceptarAlerta.setText("Si");
                        btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialogViewXmlAlerta.dismiss();

                                btnMasOpciones.callOnClick();

                                try {
                                    // The number is stripped of '-', '.' and spaces, so "123-456
                                    // 78.90" becomes tel:1234567890. ACTION_CALL needs the call
                                    // permission. Any failure, including a missing driver or
                                    // number, is swallowed and nothing is dialled.
                                    startActivity(new Intent(Intent.ACTION_CALL,
                                            Uri.parse("tel:" + taxista.getRegistroTaxista().getTelefono().replace("-", "").replace(".", "").replace(" ", ""))));
                                } catch (Exception e) {
                                }
                            }
                        });

                        // The custom style and transparent window background let the inflated
                        // layout draw its own frame. Because setCancelable is false, only the
                        // buttons close the dialog.
                        dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                        dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                        dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                        dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Frees the shared slot so the next dialog can show.
                                dialogViewXmlAlerta = null;
                            }
                        });
                        dialogViewXmlAlerta.setCancelable(false);
                        dialogViewXmlAlerta.show();
                    }
                }
            });

            //Layoutde chat en solicitud en proceso
            lyoutIcoChatClte = (LinearLayout) rootView.findViewById(R.id.lyoutIcoChatClte);
            // Closes the options panel, clears the new-message badge and opens the chat for the
            // request.
            lyoutIcoChatClte.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnMasOpciones.callOnClick();
                    imgNuevoMensaje.setVisibility(View.INVISIBLE);

                    intentChat = new Intent(homePrincipalCliente, ActivityChat.class);
                    intentChat.setFlags(541065216);
                    extras = new Bundle();
                    extras.putString("canal", "servicios");
                    extras.putString("subCanal", homePrincipalCliente.getIdSolicitud());
                    intentChat.putExtras(extras);

                    startActivity(intentChat);
                }
            });

            //Layout de espera
            lyoutEspera = (LinearLayout) rootView.findViewById(R.id.LyoutEspera);
            // The same animation resource pulses the logo here and the request button below.
            animationEspera = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.anim_btn_principal);

            imgLogo = (ImageView) rootView.findViewById(R.id.imgLog);

            imgLogo.startAnimation(animationEspera);

            //Estrellas de calificacion
            lyout_direccion = (RelativeLayout) rootView.findViewById(R.id.lyout_direccion);
            // Star 1 is never redrawn because the rating cannot drop below 1. Each star sets
            // calificacion to its own number, fills the stars up to it and empties the rest.
            // Tapping star 3, for example, sets calificacion to 3, fills stars 2 and 3, and
            // empties 4 and 5.
            imgEstrellaCal1 = (ImageView) rootView.findViewById(R.id.imgEstrellaCal1);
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

            //lyoutServicio de factura
            lyoutServicioFinalizado = (LinearLayout) rootView.findViewById(R.id.lyoutServicioFinalizado);
            // Invoice summary views, filled by limpiarMapa and limpiarRestaurado from the factura
            // row.
            txtNombreTaxista = (TextView) rootView.findViewById(R.id.txtNombreTaxista);

            txtKmRecorrido = (TextView) rootView.findViewById(R.id.txtKmRecorrido);
            txtTiempoRecorrido = (TextView) rootView.findViewById(R.id.txtTiempoRecorrido);
            txtParadaRecorrida = (TextView) rootView.findViewById(R.id.txtParadaRecorrida);

            txtFacturado = (TextView) rootView.findViewById(R.id.txtFacturado);
            txtDescontado = (TextView) rootView.findViewById(R.id.txtDescontado);
            txtMonto = (TextView) rootView.findViewById(R.id.txtMonto);
            txtMontoTotal = (TextView) rootView.findViewById(R.id.txtMontoTotal);

            btnConfirmar = (Button) rootView.findViewById(R.id.btnConfirmar);
            // Confirms the invoice. It disables itself so the estatus 2 write goes out once, then
            // shows the rating panel. btnEnviar, the service cancellation and estado 7 enable it
            // again.
            btnConfirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    btnConfirmar.setEnabled(false);

                    hpFactura = new HashMap<>();
                    hpFactura.put("estatus", 2);
                    mDatabaseFactura.child(keyFactura).updateChildren(hpFactura);

                    habilitarComentario();
                }
            });

            //layotue calificacion
            lyoutCalificacion = (LinearLayout) rootView.findViewById(R.id.lyoutCalificacion);
            txtNotaCalificacion = (EditText) rootView.findViewById(R.id.txtNotaCalificacion);

            btnEnviar = (Button) rootView.findViewById(R.id.btnEnviar);
            // Ends the trip on the client side. It resets the payment highlight, stores the rating
            // and returns the screen to the idle state, ready for a new request.
            btnEnviar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {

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

                        // Drops the invoice reference so the payment buttons no longer point at
                        // the finished trip's row.
                        mDatabaseFactura = null;
                        lyoutTaxistaRecibido.setVisibility(View.INVISIBLE);

                        // btnMasOpciones toggles the panel, so it is clicked only when the options
                        // panel is open, in order to close it.
                        if (lyoutOpciones.getVisibility() == View.VISIBLE) {
                            btnMasOpciones.callOnClick();
                        }

                        imgViewPedir.setVisibility(View.VISIBLE);
                        imgViewPedir.startAnimation(animation);
                        lyoutCancelar.setVisibility(View.INVISIBLE);
                        lyoutEstimado.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }

                    try {
                        lyout_destino.setVisibility(View.VISIBLE);
                        lyout_direccion.setVisibility(View.INVISIBLE);

                        // The rating map is built before habilitarMap below. That call goes
                        // through getLyoutDefault, which clears txtNotaCalificacion and sets
                        // calificacion back to 1, so building the map afterwards would lose the
                        // user's input.
                        envioDeCalificacion = new HashMap<>();
                        envioDeCalificacion.put("id_cliente", homePrincipalCliente.getFirebaseUser().getUid());
                        envioDeCalificacion.put("calificacion", calificacion);
                        envioDeCalificacion.put("comentario", txtNotaCalificacion.getText().toString());
                        envioDeCalificacion.put("solicitud_id", homePrincipalCliente.getIdSolicitud());
                        // ServerValue.TIMESTAMP is replaced by the server's clock on write, so the
                        // date does not depend on the phone's time.
                        envioDeCalificacion.put("fecha", ServerValue.TIMESTAMP);

                        // The path is calificaciones/<driver's company>/cliente_a_taxista/<driver
                        // id>. push() makes a new unique, time-ordered key, so each rating becomes
                        // its own row and earlier ones stay.
                        mDatabaseCalificacion = FirebaseDatabase.getInstance().getReference("calificaciones").
                                child(taxista.getRegistroTaxista().getEmpresa()).child("cliente_a_taxista").
                                child(taxista.getRegistroTaxista().getId());

                        keyCalificacion = mDatabaseCalificacion.push().getKey();

                        mDatabaseCalificacion.child(keyCalificacion).setValue(envioDeCalificacion);

                    } catch (Exception e) {
                    }

                    // Closes the vehicle panel, unlocks the map, menu and drawer, resets the
                    // vehicle choice and stars, and removes the chat listener.
                    habilitarMap();

                    btnConfirmar.setEnabled(true);

                    // Resets the request service before the next request. The marker and route
                    // fields are nulled as the host clears the map, so no later code moves a
                    // marker that is no longer on it.
                    FirebaseServicioClte.setKeyPush();
                    FirebaseServicioClte.limpiar();

                    polylineOptions = null;
                    polyline = null;

                    getMarketCliente = null;
                    markerOptionsCliente = null;
                    markerOptionsPuntoA = null;
                    markerOptionsPuntoB = null;
                    getMarketPuntoA = null;
                    getMarketPuntoB = null;

                    homePrincipalCliente.limpiarMapa();

                    // If the address bar is open, closing it also recentres the map and reloads
                    // the car markers.
                    if (txtDireccionTemp.getVisibility() == View.VISIBLE) {

                        btnCerrarDireccion.callOnClick();
                        txtDireccionTempDestino.setText("");
                    }

                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                    lyoutCalificacion.setVisibility(View.INVISIBLE);
                    imgNuevoMensaje.setVisibility(View.INVISIBLE);

                }
            });

            txtMontoEstimado = (TextView) rootView.findViewById(R.id.txtMontoEstimado);
            txtKm = (TextView) rootView.findViewById(R.id.txtKm);
            txtTiempo = (TextView) rootView.findViewById(R.id.txtTiempo);

            imgViwMenu = (ImageView) rootView.findViewById(R.id.img_menu);
            imgViwMenu.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    homePrincipalCliente.desplegarMenu();
                }
            });

            lyoutDireccionAutocompleta = (LinearLayout) rootView.findViewById(R.id.lyoutDireccionAutocompleta);

            //layotue servicios
            imgViewPedir = (ImageView) rootView.findViewById(R.id.imgViewPedir);
            // Starts a request. It resets the choice to a car, hides old fares, then compares the
            // device position with the pickup point. A distance of 0.2049 rounds to 0.20, which is
            // not above 0.2, so the panel opens at once with posicionActual 1. A distance of
            // 0.2061 rounds to 0.21, and the user is asked first.
            imgViewPedir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tipoSeleccionado = 1;
                    cantidadSeleccionada = 1;

                    lyoutKm.setVisibility(View.INVISIBLE);
                    lblKmTarifa.setText("0");

                    lyoutTarifario.setVisibility(View.INVISIBLE);
                    lyoutTarifarioMinibus.setVisibility(View.INVISIBLE);

                    try {
                        latSolicitudA = homePrincipalCliente.getLatLngActual().latitude;
                        lngSolicitudA = homePrincipalCliente.getLatLngActual().longitude;
                    } catch (Exception ex) {
                        // No fix yet: the centre of the map stands for the device position.
                        latSolicitudA = homePrincipalCliente.getMmap().getCameraPosition().target.latitude;
                        lngSolicitudA = homePrincipalCliente.getMmap().getCameraPosition().target.longitude;
                    }

                    // A visible marker A takes precedence over the camera centre as the pickup
                    // point.
                    try {
                        if (getMarketPuntoA != null &&
                                getMarketPuntoA.isVisible()) {

                            latSolicitud = getMarketPuntoA.getPosition().latitude;
                            lngSolicitud = getMarketPuntoA.getPosition().longitude;
                        } else {

                            latSolicitud = homePrincipalCliente.getMmap().getCameraPosition().target.latitude;
                            lngSolicitud = homePrincipalCliente.getMmap().getCameraPosition().target.longitude;
                        }

                        // Both points are rounded half-even to five decimals before the distance
                        // is taken, so 18.486137 becomes 18.48614.
                        bdLatA = new BigDecimal(latSolicitudA).setScale(5, RoundingMode.HALF_EVEN);
                        bdLngA = new BigDecimal(lngSolicitudA).setScale(5, RoundingMode.HALF_EVEN);

                        bdLat = new BigDecimal(latSolicitud).setScale(5, RoundingMode.HALF_EVEN);
                        bdLng = new BigDecimal(lngSolicitud).setScale(5, RoundingMode.HALF_EVEN);

                        latSolicitudA = bdLatA.doubleValue();
                        lngSolicitudA = bdLngA.doubleValue();

                        latSolicitud = bdLat.doubleValue();
                        lngSolicitud = bdLng.doubleValue();

                        Distancia distancia = new Distancia(latSolicitudA, lngSolicitudA, latSolicitud, lngSolicitud);
                        resDistancia = CalcularDistancia.calcular(distancia);

                        // The distance is rounded to two decimals before the threshold test. Any
                        // failure counts as distance 0, which lets the request go on without the
                        // warning.
                        bdResDistancia = new BigDecimal(resDistancia).setScale(2, RoundingMode.HALF_EVEN);
                        resDistancia = bdResDistancia.doubleValue();
                    } catch (Exception e) {
                        resDistancia = 0;
                    }

                    // The threshold is in the units CalcularDistancia.calcular returns.
                    if (resDistancia > 0.2d) {

                        // Already on the UI thread here, so runOnUiThread runs the block at once.
                        homePrincipalCliente.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                if (dialogViewXmlAlerta == null) {
                                    viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);

                                    lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                                    lblMensaje.setText("Esta solicitando un servicio fuera de su posici\u00f3n actual.");

                                    btnCancelarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
                                    btnCancelarAlerta.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialogViewXmlAlerta.dismiss();
                                        }
                                    });

                                    btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                                    btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            // 0 tells the request that the user confirmed a pickup
                                            // away from the device position.
                                            posicionActual = 0;
                                            pedirServicio();

                                            dialogViewXmlAlerta.dismiss();
                                        }
                                    });

                                    dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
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
                        });
                    } else {

                        posicionActual = 1;
                        pedirServicio();
                    }
                }
            });
            //btn pedir
            animation = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.anim_btn_principal);
            imgViewPedir.startAnimation(animation);

            //layout pedir servcio
            lyout_demo = (LinearLayout) rootView.findViewById(R.id.lyout_demo);
            lyout_solicitud_clte = (LinearLayout) rootView.findViewById(R.id.lyout_solicitud_clte);
            // Drag handle for the vehicle panel. The panel follows the finger downward only.
            // Released more than 20 pixels below lyout_demo's top, it closes and the screen
            // returns to the free map.
            lyout_solicitud_clte.setOnTouchListener(new View.OnTouchListener() {

                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            _yDelta = view.getY() - event.getRawY();
                            break;

                        case MotionEvent.ACTION_UP:

                            // yTemp is the last position from ACTION_MOVE, so a tap without
                            // movement uses the previous drag's value. With lyout_demo's top at
                            // 600, releasing at 630 closes the panel, while releasing at 615
                            // leaves it where it was dragged.
                            if (yTemp > (lyout_demo.getTop() + 20)) {
                                getLyoutDefault();
                                btnSolicitud.setEnabled(true);
                                imgViewUbicacion.setVisibility(View.VISIBLE);
                                lyout_solicitud_clte.setVisibility(View.INVISIBLE);
                                animationSlide = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_abajo);
                                lyout_solicitud_clte.startAnimation(animationSlide);
                                // Puts the hidden panel back at lyout_demo's place, so the next
                                // pedirServicio opens it from there.
                                lyout_solicitud_clte.setY(lyout_demo.getY());
                                lyout_solicitud_clte.setTop(lyout_demo.getTop());
                                lyout_solicitud_clte.setBottom(lyout_demo.getBottom());

                                lyout_panel_clte.setBackgroundResource(0);

                                homePrincipalCliente.habilitarMapa();

                                imgViewPedir.setEnabled(true);
                                imgViwMenu.setEnabled(true);

                                // 0 = LOCK_MODE_UNLOCKED
                                homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(0);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:

                            yTemp = event.getRawY() + _yDelta;

                            // Positions above lyout_demo's top are ignored, so the panel cannot be
                            // dragged higher than its resting spot.
                            if (yTemp > lyout_demo.getTop()) {

                                btnSolicitud.setEnabled(true);
                                view.animate()
                                        .y(yTemp)
                                        .setDuration(0)
                                        .start();
                            }
                            break;
                        default:
                            return false;
                    }
                    // Returning true for down, up and move keeps the rest of the gesture coming to
                    // this listener. Other actions return false.
                    return true;
                }
            });

            lyout_panel_clte = (RelativeLayout) rootView.findViewById(R.id.lyout_panel_clte);
            lyout_panel_solicitud = (LinearLayout) rootView.findViewById(R.id.lyout_panel_solicitud);
            btnSolicitud = (Button) rootView.findViewById(R.id.btn_solicitar);
            // Disabled so a second tap cannot start another address lookup. It is enabled again by
            // btnCancelar, btnAceptar, the drag-to-close and habilitarMap.
            btnSolicitud.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    btnSolicitud.setEnabled(false);

                    txtDireccion.setText("");
                    txtDetalle.setText("");

                    homePrincipalCliente.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The dialog is built only once. While pdRecoger is non-null, a
                            // repeated request is ignored.
                            if (pdRecoger == null) {
                                pdRecoger = new ProgressDialog(homePrincipalCliente);
                                pdRecoger.setMessage("Espere por favor...");
                                pdRecoger.setCancelable(false);

                                pdRecoger.setOnShowListener(new DialogInterface.OnShowListener() {

                                    @Override
                                    public void onShow(DialogInterface dialog) {

                                        // Once the dialog is showing, the host is asked for the
                                        // address of marker A if it is visible, otherwise for the
                                        // current position's address.
                                        if (getMarketPuntoA != null &&
                                                getMarketPuntoA.isVisible()) {

                                            homePrincipalCliente.mostrarDireccionActualPuntoA(new LatLng(
                                                    getMarketPuntoA.getPosition().latitude,
                                                    getMarketPuntoA.getPosition().longitude));
                                        } else {

                                            homePrincipalCliente.mostrarDireccionActual();
                                        }
                                    }
                                });

                                // The dismiss signals that the address step is over. The detail
                                // panel opens and the vehicle panel slides away through solicitar.
                                pdRecoger.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        pdRecoger = null;

                                        lyout_panel_solicitud.setVisibility(View.VISIBLE);
                                        lyout_panel_clte.setVisibility(View.INVISIBLE);

                                        solicitar();
                                    }
                                });
                                pdRecoger.show();
                            }
                        }
                    });
                }
            });

            btnCancelar = (Button) rootView.findViewById(R.id.btnCancelar);
            // Leaves the detail panel without sending and returns to the free map.
            btnCancelar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    btnSolicitud.setEnabled(true);
                    lyout_panel_clte.setVisibility(View.VISIBLE);
                    lyout_panel_solicitud.setVisibility(View.INVISIBLE);

                    habilitarMap();
                }
            });
            btnAceptar = (Button) rootView.findViewById(R.id.btnAceptar);
            // Confirms the details and sends the request.
            btnAceptar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    btnSolicitud.setEnabled(true);
                    lyout_panel_clte.setVisibility(View.VISIBLE);
                    lyout_panel_solicitud.setVisibility(View.INVISIBLE);

                    enviarSolicitud();
                }
            });

            //layout envio
            lyout_enviando_solicitud = (RelativeLayout) rootView.findViewById(R.id.lyout_enviando_solicitud);
            lblEstadoSolicitud = (TextView) rootView.findViewById(R.id.lblEstadoSolicitud);
            btnCancelarSolicitudEnEspera = (Button) rootView.findViewById(R.id.btnCancelarSolicitudEnEspera);
            // This button and a long press on the waiting image both ask for confirmation before
            // cancelling a pending request.
            btnCancelarSolicitudEnEspera.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cancelarEnvio(1);
                }
            });

            imgViewEnEspera = (ImageView) rootView.findViewById(R.id.imgViewEnEspera);
            imgViewEnEspera.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    cancelarEnvio(1);
                    // Returns false, so the long press is not reported as handled.
                    return false;
                }
            });

            imgViewIcoClte = (ImageView) rootView.findViewById(R.id.imgViewIcoClte);

            //layout ubicacion
            imgViewUbicacion = (ImageView) rootView.findViewById(R.id.imgViewUbicacion);
            imgViewUbicacion.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    homePrincipalCliente.miUbicacion();

                }
            });

            //layout detalle de solicitud
            txtDireccion = (EditText) rootView.findViewById(R.id.txtDireccion);
            txtDetalle = (EditText) rootView.findViewById(R.id.txtDetalle);

            //layotu vehiculo
            lyoutTipoVehiculo = (LinearLayout) rootView.findViewById(R.id.lyout_tipo_vehiculo);
            lyoutTipoMinibus = (LinearLayout) rootView.findViewById(R.id.lyout_tipo_minibus);

            //btn carro
            lyoutCarro = (LinearLayout) rootView.findViewById(R.id.lyoutCarro);
            // Car: type 1, one vehicle. Only this choice is highlighted, and the driver markers
            // are cleared and reloaded for type 1.
            lyoutCarro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tipoSeleccionado = 1;
                    cantidadSeleccionada = 1;

                    if (Build.VERSION.SDK_INT < 16) {
                        lyoutCarro.setBackgroundDrawable(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutJeepeta.setBackgroundDrawable(null);
                        lyoutCamioneta.setBackgroundDrawable(null);

                        lyoutMinibus.setBackgroundDrawable(null);
                        lyoutMinibus1.setBackgroundDrawable(null);
                        lyoutMinibus2.setBackgroundDrawable(null);
                        lyoutMinibus3.setBackgroundDrawable(null);
                        lyoutMinibus4.setBackgroundDrawable(null);
                    } else {
                        lyoutCarro.setBackground(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutJeepeta.setBackground(null);
                        lyoutCamioneta.setBackground(null);

                        lyoutMinibus.setBackground(null);
                        lyoutMinibus1.setBackground(null);
                        lyoutMinibus2.setBackground(null);
                        lyoutMinibus3.setBackground(null);
                        lyoutMinibus4.setBackground(null);
                    }

                    // limpiarTaxistas removes the previous type's markers first, then
                    // posicionDeTaxistas loads the markers for the new type.
                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(1);
                }
            });

            //btn minibus
            lyoutMinibus = (LinearLayout) rootView.findViewById(R.id.lyoutMinibus);
            // Opens the minibus sizes with 8 seats preselected. If a route is drawn, the minibus
            // fare table replaces the car one.
            lyoutMinibus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    lyoutTipoVehiculo.setVisibility(View.INVISIBLE);
                    lyoutTipoMinibus.setVisibility(View.VISIBLE);

                    tipoSeleccionado = 2;
                    cantidadSeleccionada = 8;

                    if (Build.VERSION.SDK_INT < 16) {

                        lyoutCarro.setBackgroundDrawable(null);
                        lyoutCamioneta.setBackgroundDrawable(null);
                        lyoutMinibus.setBackgroundDrawable(getResources().getDrawable(R.drawable.styles_oval_selccion));

                        lyoutMinibus1.setBackgroundDrawable(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutMinibus2.setBackgroundDrawable(null);
                        lyoutMinibus3.setBackgroundDrawable(null);
                        lyoutMinibus4.setBackgroundDrawable(null);
                    } else {
                        lyoutCarro.setBackground(null);
                        lyoutCamioneta.setBackground(null);
                        lyoutMinibus.setBackground(getResources().getDrawable(R.drawable.styles_oval_selccion));

                        lyoutMinibus1.setBackground(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutMinibus2.setBackground(null);
                        lyoutMinibus3.setBackground(null);
                        lyoutMinibus4.setBackground(null);
                    }

                    try {
                        if (getMarketPuntoA != null &&
                                getMarketPuntoB != null) {

                            if (getMarketPuntoA.getPosition() != null &
                                    getMarketPuntoB.getPosition() != null) {

                                lyoutTarifario.setVisibility(View.INVISIBLE);
                                lyoutTarifarioMinibus.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                    }

                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(2);
                }
            });

            // Picks the 8-seat size. It only sets the codes and moves the highlight, because the
            // minibus button already loaded type 2 drivers.
            lyoutMinibus1 = (LinearLayout) rootView.findViewById(R.id.lyoutMinibus1);
            lyoutMinibus1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    cantidadSeleccionada = 8;
                    tipoSeleccionado = 2;

                    if (Build.VERSION.SDK_INT < 16) {
                        lyoutMinibus1.setBackgroundDrawable(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutMinibus2.setBackgroundDrawable(null);
                        lyoutMinibus3.setBackgroundDrawable(null);
                        lyoutMinibus4.setBackgroundDrawable(null);
                    } else {
                        lyoutMinibus1.setBackground(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutMinibus2.setBackground(null);
                        lyoutMinibus3.setBackground(null);
                        lyoutMinibus4.setBackground(null);
                    }
                }
            });

            lyoutMinibus2 = (LinearLayout) rootView.findViewById(R.id.lyoutMinibus2);
            // Each larger size sends its own type code (212, 216 or 224) with cantidadSeleccionada
            // 12, 16 or 24. dibujarPuntos fills txtTarifa12, txtTarifa16 and txtTarifa24 from
            // tariff rows that carry the same codes, so a new size needs a code both here and
            // there.
            lyoutMinibus2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tipoSeleccionado = 212;
                    cantidadSeleccionada = 12;

                    if (Build.VERSION.SDK_INT < 16) {
                        lyoutMinibus1.setBackgroundDrawable(null);
                        lyoutMinibus2.setBackgroundDrawable(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutMinibus3.setBackgroundDrawable(null);
                        lyoutMinibus4.setBackgroundDrawable(null);
                    } else {
                        lyoutMinibus1.setBackground(null);
                        lyoutMinibus2.setBackground(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutMinibus3.setBackground(null);
                        lyoutMinibus4.setBackground(null);
                    }

                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(212);
                }
            });

            lyoutMinibus3 = (LinearLayout) rootView.findViewById(R.id.lyoutMinibus3);
            lyoutMinibus3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tipoSeleccionado = 216;
                    cantidadSeleccionada = 16;

                    if (Build.VERSION.SDK_INT < 16) {
                        lyoutMinibus1.setBackgroundDrawable(null);
                        lyoutMinibus2.setBackgroundDrawable(null);
                        lyoutMinibus3.setBackgroundDrawable(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutMinibus4.setBackgroundDrawable(null);
                    } else {
                        lyoutMinibus1.setBackground(null);
                        lyoutMinibus2.setBackground(null);
                        lyoutMinibus3.setBackground(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutMinibus4.setBackground(null);
                    }

                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(216);
                }
            });

            lyoutMinibus4 = (LinearLayout) rootView.findViewById(R.id.lyoutMinibus4);
            lyoutMinibus4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tipoSeleccionado = 224;
                    cantidadSeleccionada = 24;

                    lyoutTipoMinibus.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT < 16) {
                        lyoutMinibus1.setBackgroundDrawable(null);
                        lyoutMinibus2.setBackgroundDrawable(null);
                        lyoutMinibus3.setBackgroundDrawable(null);
                        lyoutMinibus4.setBackgroundDrawable(getResources().getDrawable(R.drawable.styles_oval_selccion));
                    } else {
                        lyoutMinibus1.setBackground(null);
                        lyoutMinibus2.setBackground(null);
                        lyoutMinibus3.setBackground(null);
                        lyoutMinibus4.setBackground(getResources().getDrawable(R.drawable.styles_oval_selccion));
                    }

                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(224);
                }
            });

            lyoutJeepeta = (LinearLayout) rootView.findViewById(R.id.lyoutJeepeta);
            // Jeepeta: type 3, one vehicle. It clears every other highlight, the minibus ones
            // included.
            lyoutJeepeta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tipoSeleccionado = 3;
                    cantidadSeleccionada = 1;

                    if (Build.VERSION.SDK_INT < 16) {
                        lyoutCarro.setBackgroundDrawable(null);
                        lyoutCamioneta.setBackgroundDrawable(null);
                        lyoutMinibus.setBackgroundDrawable(null);
                        lyoutMinibus1.setBackgroundDrawable(null);
                        lyoutMinibus2.setBackgroundDrawable(null);
                        lyoutMinibus3.setBackgroundDrawable(null);
                        lyoutMinibus4.setBackgroundDrawable(null);
                        lyoutJeepeta.setBackgroundDrawable(getResources().getDrawable(R.drawable.styles_oval_selccion));
                    } else {
                        lyoutCarro.setBackground(null);
                        lyoutCamioneta.setBackground(null);
                        lyoutMinibus.setBackground(null);
                        lyoutMinibus1.setBackground(null);
                        lyoutMinibus2.setBackground(null);
                        lyoutMinibus3.setBackground(null);
                        lyoutMinibus4.setBackground(null);
                        lyoutJeepeta.setBackground(getResources().getDrawable(R.drawable.styles_oval_selccion));
                    }

                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(3);
                }
            });

            lyoutCamioneta = (LinearLayout) rootView.findViewById(R.id.lyoutCamioneta);
            // Camioneta: type 4, one vehicle.
            lyoutCamioneta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    tipoSeleccionado = 4;
                    cantidadSeleccionada = 1;

                    if (Build.VERSION.SDK_INT < 16) {
                        lyoutCarro.setBackgroundDrawable(null);
                        lyoutCamioneta.setBackgroundDrawable(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutJeepeta.setBackgroundDrawable(null);
                    } else {
                        lyoutCarro.setBackground(null);
                        lyoutCamioneta.setBackground(getResources().getDrawable(R.drawable.styles_oval_selccion));
                        lyoutJeepeta.setBackground(null);
                    }

                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(4);
                }
            });

            //btnOpciones
            btnMasOpciones = (ImageButton) rootView.findViewById(R.id.btnMasOpciones);
            // Toggles the options panel between GONE and VISIBLE and swaps the icon. Many paths
            // call it after checking that the panel is VISIBLE, so that the click closes it.
            btnMasOpciones.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (lyoutOpciones.getVisibility() == View.GONE) {

                        lyoutOpciones.setAnimation(AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_arriba));
                        lyoutOpciones.startLayoutAnimation();

                        lyoutTaxistaRecibido.setAnimation(AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_arriba));
                        lyoutTaxistaRecibido.startLayoutAnimation();

                        lyoutOpciones.setVisibility(View.VISIBLE);

                        try {
                            btnMasOpciones.setImageDrawable(getResources().getDrawable(R.drawable.img_opcion_menos));
                        } catch (Exception e) {

                        }
                    } else {
                        lyoutOpciones.setAnimation(AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_abajo));
                        lyoutOpciones.startLayoutAnimation();

                        try {
                            btnMasOpciones.setImageDrawable(getResources().getDrawable(R.drawable.img_opcion_mas));
                        } catch (Exception e) {
                        }

                        lyoutOpciones.setVisibility(View.GONE);
                    }
                }
            });

            lyoutTaxistaRecibido = (LinearLayout) rootView.findViewById(R.id.lyout_taxista_recibido);

            lyoutEstimado = (LinearLayout) rootView.findViewById(R.id.lyoutEstimado);
            lyoutCancelar = (LinearLayout) rootView.findViewById(R.id.lyoutCancelar);

            btnCancelarEstimado = (Button) rootView.findViewById(R.id.btnCancelarEstimado);
            // Both cancel buttons lead to the same confirmation in cancelarServicico.
            btnCancelarEstimado.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelarServicico();
                }
            });

            btnCancelarServicio = (Button) rootView.findViewById(R.id.btnCancelarServicio);
            btnCancelarServicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelarServicico();
                }
            });

            lblEstatus = (TextView) rootView.findViewById(R.id.lblEstatus);
            imgChofer = (ImageView) rootView.findViewById(R.id.imgChofer);
            txtNombreChofer = (TextView) rootView.findViewById(R.id.txtNombreChofer);
            imgVehiculo = (ImageView) rootView.findViewById(R.id.imgVehiculo);
            txtVehiculo = (TextView) rootView.findViewById(R.id.txtVehiculo);
            lyoutOpciones = (LinearLayout) rootView.findViewById(R.id.lyoutOpciones);

            //layot directin temp
            txtDireccionTemp = (AutoCompleteTextView) rootView.findViewById(R.id.txtDireccionTemp);
            // A long press selects all the text and hides the keyboard. Returning false lets the
            // default long-press handling continue.
            txtDireccionTemp.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    txtDireccionTemp.setSelection(0, txtDireccionTemp.getText().toString().length());

                    imm = (InputMethodManager) homePrincipalCliente.getSystemService(homePrincipalCliente.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(homePrincipalCliente.getCurrentFocus().getWindowToken(), 0);

                    return false;
                }
            });

            txtDireccionTempDestino = (AutoCompleteTextView) rootView.findViewById(R.id.txtDireccionTempDestino);
            // Tapping the destination field starts a new search. That redraws marker A at the
            // current position and rebuilds both adapters.
            txtDireccionTempDestino.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    habilitarBusqueda();
                }
            });
            txtDireccionTempDestino.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {

                    txtDireccionTempDestino.setSelection(0, txtDireccionTempDestino.getText().toString().length());

                    imm = (InputMethodManager) homePrincipalCliente.getSystemService(homePrincipalCliente.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(homePrincipalCliente.getCurrentFocus().getWindowToken(), 0);

                    return false;
                }
            });

            btnCerrarDireccion = (ImageButton) rootView.findViewById(R.id.btnCerrarDireccion);
            // Closes the address search and wipes the route. It clears the map, drops both marker
            // references, recentres, hides the keyboard and reloads the car drivers.
            btnCerrarDireccion.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    lyout_direccion.setVisibility(View.INVISIBLE);
                    txtDireccionTemp.setText("");
                    txtDireccionTempDestino.setText("");
                    txtDireccionTempDestino.clearFocus();

                    homePrincipalCliente.getMmap().clear();

                    getMarketPuntoA = null;
                    getMarketPuntoB = null;
                    polyline = null;

                    homePrincipalCliente.miUbicacion();

                    imm = (InputMethodManager) homePrincipalCliente.getSystemService(homePrincipalCliente.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // getLyoutDefault runs here only for its reset, and only when the panel is
                    // visible, because && skips it otherwise. habilitarMap calls it again.
                    if (lyout_solicitud_clte.getVisibility() == View.VISIBLE && getLyoutDefault()) {
                        habilitarMap();
                    }

                    if (lyout_solicitud_clte.getVisibility() == View.VISIBLE) {

                        habilitarMap();
                    }

                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(1);
                }
            });

            lyout_destino = (RelativeLayout) rootView.findViewById(R.id.lyout_destino);

            btnBuscarDestino = (ImageButton) rootView.findViewById(R.id.btnBuscarDestino);
            // Opens the address search with marker A at the current position.
            btnBuscarDestino.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    habilitarBusqueda();
                }
            });
        } catch (Exception e) {
        }

        return rootView;
    }
    /*
   * En este metodo se preparan los autoComplete y se agregan
   * los listeners o callbacks para cuando se seleccione
   * */
    public void habilitarBusqueda(){
        // The origin field is filled by reverse-geocoding the current position.
        lyout_direccion.setVisibility(View.VISIBLE);
        getAutoDireccion(homePrincipalCliente.getLatLngActual(), txtDireccionTemp);
        if(getMarketPuntoA != null)
            getMarketPuntoA.setVisible(false);
        if(getMarketPuntoB != null)
            getMarketPuntoB.setVisible(false);
        if(polyline != null)
            polyline.setVisible(false);

        // Clearing the map removes every marker and polyline, so the fields are nulled to match
        // before marker A is recreated.
        homePrincipalCliente.getMmap().clear();
        getMarketPuntoA = null;
        getMarketPuntoB = null;
        polyline = null;

        markerOptionsPuntoA = new MarkerOptions();
        markerOptionsPuntoA.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.punto_a));
        // Marker A starts at the current position and can be dragged. The snippet "puntoA" marks
        // which point the marker is.
        getMarketPuntoA = homePrincipalCliente.getMmap().addMarker(
                markerOptionsPuntoA.position(homePrincipalCliente
                        .getLatLngActual()));
        getMarketPuntoA.setDraggable(true);
        getMarketPuntoA.setSnippet("puntoA");
        //Creacion del los adaptadores a ser pasados a los autoComplete
        autocompletaOrigen = new PlaceAutocompleteAdapter(homePrincipalCliente,homePrincipalCliente.getGoogleApiClient());
        autocompletaDestino = new PlaceAutocompleteAdapter(homePrincipalCliente,homePrincipalCliente.getGoogleApiClient());

        /*
        *
        * AGregar el adaptador de Google places al autocomplete y luego agregar una
        * escucha al autocomplete para luego obtener el item o la ubicación seleccionada
        * el callback sera lanzado una vez se clique en la ubicación
        * */
        txtDireccionTemp.setAdapter(autocompletaOrigen);
        txtDireccionTemp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                // A prediction carries only a place id. getPlaceById fetches the coordinates
                // asynchronously, and callbackItemOrigen then sets point A.
                final AutocompletePrediction item = autocompletaOrigen.getItem(position);
                final String placeId = item.getPlaceId();
                final PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(homePrincipalCliente.getGoogleApiClient(), placeId);
                placeResult.setResultCallback(callbackItemOrigen);
                imm = (InputMethodManager)homePrincipalCliente.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(homePrincipalCliente.getCurrentFocus().getWindowToken(), 0);

                // If the vehicle panel is hidden, a click on the request button opens it through
                // the same listener as a tap.
                if(lyout_solicitud_clte.getVisibility() == View.INVISIBLE){
                    imgViewPedir.callOnClick();
                }
            }
        });
        txtDireccionTempDestino.setAdapter(autocompletaDestino);
        txtDireccionTempDestino.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                final AutocompletePrediction item = autocompletaDestino.getItem(position);
                final String placeId = item.getPlaceId();
                final PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(homePrincipalCliente.getGoogleApiClient(), placeId);
                // callbackItemDestino sets point B once the place details arrive.
                placeResult.setResultCallback(callbackItemDestino);
                imm = (InputMethodManager)homePrincipalCliente.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(homePrincipalCliente.getCurrentFocus().getWindowToken(), 0);
                if(lyout_solicitud_clte.getVisibility() == View.INVISIBLE){
                    imgViewPedir.callOnClick();
                }
            }
        });
    }
    /**
     * Puts the vehicle panel and rating back to their defaults. It returns true when the main
     * vehicle row was already showing, and false when it had to switch back from the minibus
     * sizes. In that second case it clicks the car button, which resets the codes to 1/1 and
     * reloads the car drivers.
     */
    public boolean getLyoutDefault(){
        boolean temp = false;
        restaurado = false;
        // Stops fare updates from the last route.
        if(childTarifario != null){
            try{
                dbTarifario.removeEventListener(childTarifario);
                dbTarifario = null;
                childTarifario = null;
            }catch (Exception exe){}

        }
        if(lyoutTipoVehiculo.getVisibility() == View.INVISIBLE){
            lyoutTipoVehiculo.setVisibility(View.VISIBLE);
            lyoutTipoMinibus.setVisibility(View.INVISIBLE);
            lyoutCarro.callOnClick();
            try{
                // With a route drawn, the car fare table comes back in place of the minibus one.
                if(getMarketPuntoA != null && getMarketPuntoB != null){
                    if(getMarketPuntoA.getPosition() != null & getMarketPuntoB.getPosition() != null){
                        lyoutTarifario.setVisibility(View.VISIBLE);
                        lyoutTarifarioMinibus.setVisibility(View.INVISIBLE);
                    }
                }
            }catch (Exception exe){}
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
                lyoutCarro.setBackgroundDrawable(getResources().getDrawable(R.drawable.styles_oval_selccion));
                lyoutCamioneta.setBackgroundDrawable(null);
                lyoutMinibus.setBackgroundDrawable(null);
                lyoutJeepeta.setBackgroundDrawable(null);
            }else{
                lyoutCarro.setBackground(getResources().getDrawable(R.drawable.styles_oval_selccion));
                lyoutCamioneta.setBackground(null);
                lyoutMinibus.setBackground(null);
                lyoutJeepeta.setBackground(null);
            }
        }else{
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
                lyoutCarro.setBackgroundDrawable(getResources().getDrawable(R.drawable.styles_oval_selccion));
                lyoutCamioneta.setBackgroundDrawable(null);
                lyoutMinibus.setBackgroundDrawable(null);
                lyoutJeepeta.setBackgroundDrawable(null);
            }else{
                lyoutCarro.setBackground(getResources().getDrawable(R.drawable.styles_oval_selccion));
                lyoutCamioneta.setBackground(null);
                lyoutMinibus.setBackground(null);
                lyoutJeepeta.setBackground(null);
            }
            temp = true;
        }
        try{
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
                imgEstrellaCal2.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                imgEstrellaCal3.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                imgEstrellaCal4.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
                imgEstrellaCal5.setImageDrawable(getResources().getDrawable(R.drawable.ic_estrella_vacia));
            }else{
                imgEstrellaCal2.setImageResource(R.drawable.ic_estrella_vacia);
                imgEstrellaCal3.setImageResource(R.drawable.ic_estrella_vacia);
                imgEstrellaCal4.setImageResource(R.drawable.ic_estrella_vacia);
                imgEstrellaCal5.setImageResource(R.drawable.ic_estrella_vacia);
            }
        }catch (Exception exe){
        }
        // Clears the rating note and sets the rating back to one star, matching the star images
        // reset above.
        txtNotaCalificacion.setText("");
        calificacion = 1;
        return temp;
    }
    /**
     * The chat listener goes with the view. A fragment that Android makes anew (a turn of the
     * phone) listens again when its request is restored.
     */
    @Override
    public void onDestroyView() {
        limpiarChat();
        super.onDestroyView();
    }

    /**
     * Must be called before the fragment's view is created, because onCreateView reads resources
     * through the host.
     */
    public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente){
        this.homePrincipalCliente = homePrincipalCliente;
    }
    /**
     * Hides the vehicle panel without unlocking the map, menu or drawer, unlike habilitarMap.
     * btnSolicitud's dialog calls it once the detail panel is showing.
     */
    public void solicitar(){
        imgViewUbicacion.setVisibility(View.INVISIBLE);
        lyout_solicitud_clte.animate().y(lyout_demo.getTop()).setDuration(0).start();
        animationSlide = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_abajo);
        lyout_solicitud_clte.startAnimation(animationSlide);
        lyout_solicitud_clte.setVisibility(View.INVISIBLE);
        lyout_solicitud_clte.setTop(lyout_demo.getTop());
        lyout_solicitud_clte.setBottom(lyout_demo.getBottom());
        lyout_panel_clte.setBackgroundResource(0);
    }
    /**
     * Returns to the free map. It hides the vehicle panel, unlocks the map, menu and drawer,
     * resets the choices and removes the chat listener. Failures in the view steps are swallowed,
     * but the chat listener is removed in every case.
     */
    public void habilitarMap(){
        restaurado = false;
        try{
            imgViewUbicacion.setVisibility(View.VISIBLE);
            lyout_solicitud_clte.animate().y(lyout_demo.getTop()).setDuration(0).start();
            animationSlide = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_abajo);
            lyout_solicitud_clte.startAnimation(animationSlide);
            lyout_solicitud_clte.setVisibility(View.INVISIBLE);
            lyout_solicitud_clte.setTop(lyout_demo.getTop());
            lyout_solicitud_clte.setBottom(lyout_demo.getBottom());
            lyout_panel_clte.setBackgroundResource(0);
            homePrincipalCliente.habilitarMapa();
            imgViewPedir.setEnabled(true);
            btnSolicitud.setEnabled(true);
            imgViwMenu.setEnabled(true);
            homePrincipalCliente.getNavDrawerLayout().
                    setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getLyoutDefault();
        }catch(Exception exe){}
        limpiarChat();
    }

    /**
     * Builds the request from the detail fields, the chosen vehicle and the markers, sends it, and
     * starts the wait timer.
     */
    public void enviarSolicitud()
    {
        lblEstadoSolicitud.setText("Conectando...");
        solicitudEnvia = new SolicitudEnvia(txtDireccion.getText().toString(),
                txtDetalle.getText().toString());
        solicitudEnvia.setEmpresa(getResources().getString(R.string.empresa).replace(".com", ""));
        // The pickup is marker A when it exists and is visible, otherwise the camera centre.
        if(getMarketPuntoA != null){
            if(getMarketPuntoA.isVisible()){
                solicitudEnvia.setLat(getMarketPuntoA.getPosition().latitude);
                solicitudEnvia.setLng(getMarketPuntoA.getPosition().longitude);
            }else{
                solicitudEnvia.setLat(homePrincipalCliente.getMmap()
                        .getCameraPosition().target.latitude);
                solicitudEnvia.setLng(homePrincipalCliente.getMmap().getCameraPosition().target.longitude);

            }
        }else{
            solicitudEnvia.setLat(homePrincipalCliente
                    .getMmap().getCameraPosition().target.latitude);
            solicitudEnvia.setLng(homePrincipalCliente
                    .getMmap().getCameraPosition().target.longitude);
        }
        solicitudEnvia.setTipoVehiculo(tipoSeleccionado);
        solicitudEnvia.setCantidadMini(cantidadSeleccionada);
        // Sector text comes from the host.
        solicitudEnvia.setSector(homePrincipalCliente.getTxtSectorTemp());
        // 1 for a pickup near the device, 0 after the far-pickup confirmation.
        solicitudEnvia.setUbicacionActual(posicionActual);

        // With no visible marker B, the destination is sent as 0,0, which restaurar treats as no
        // destination.
        if(getMarketPuntoB != null){
            if(getMarketPuntoB.isVisible()) {
                solicitudEnvia.setLatDestino(getMarketPuntoB.getPosition().latitude);
                solicitudEnvia.setLngDestino(getMarketPuntoB.getPosition().longitude);
                solicitudEnvia.setDireccionDestino(txtDireccionTempDestino.getText().toString());
            }else{
                solicitudEnvia.setLatDestino(0);
                solicitudEnvia.setLngDestino(0);
            }
        }else{
            solicitudEnvia.setLatDestino(0);
            solicitudEnvia.setLngDestino(0);
        }
        lyout_enviando_solicitud.setVisibility(View.VISIBLE);
        solicitudEnvia.setImei(homePrincipalCliente.getAndroidID());
        solicitudEnvia.setIdUsuario(homePrincipalCliente.getFirebaseUser().getUid());
        // State 1 marks a new request. restaurar and estadoDelTaxista handle the later states 2 to
        // 7.
        solicitudEnvia.setEstado(1);
        solicitudEnvia.setFecha(ServerValue.TIMESTAMP);
        FirebaseServicioClte.enviarSolicitud(solicitudEnvia);
        imgViewPedir.clearAnimation();
        imgViewPedir.setVisibility(View.INVISIBLE);
        imgViewEnEspera.startAnimation(animation);
        // Each send needs a new timer object, because an AsyncTask can be executed only once.
        tiempoDeEspera = new TiempoDeEspera();
        tiempoDeEspera.execute();
    }
    /**
     * Sends an already built request again. It clears the map and locks the map, menu and drawer,
     * then refreshes the company, device id, user, state and timestamp while keeping the request's
     * points and vehicle.
     */
    public void renviarSolicitud(SolicitudEnvia solicitudEnvia)
    {
        homePrincipalCliente.getMmap().clear();
        imgViewUbicacion.setVisibility(View.INVISIBLE);
        homePrincipalCliente.desabilitarMapa();
        imgViewPedir.setEnabled(false);
        imgViwMenu.setEnabled(false);
        homePrincipalCliente.getNavDrawerLayout().
                setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        lblEstadoSolicitud.setText("Conectando...");

        solicitudEnvia.setEmpresa(getResources()
                .getString(R.string.empresa).replace(".com", ""));

        lyout_enviando_solicitud.setVisibility(View.VISIBLE);
        solicitudEnvia.setImei(homePrincipalCliente.getAndroidID());
        solicitudEnvia.setIdUsuario(homePrincipalCliente.getFirebaseUser().getUid());
        solicitudEnvia.setEstado(1);
        solicitudEnvia.setFecha(ServerValue.TIMESTAMP);
        FirebaseServicioClte.enviarSolicitud(solicitudEnvia);
        imgViewPedir.clearAnimation();
        imgViewPedir.setVisibility(View.INVISIBLE);
        imgViewEnEspera.startAnimation(animation);
        tiempoDeEspera = new TiempoDeEspera();
        tiempoDeEspera.execute();
    }

    /**
     * Left empty without calling super, so nothing is written to the bundle. A request in progress
     * comes back through restaurar instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
    /**
     * Lets the host dismiss the address dialog, which opens the detail panel.
     */
    public ProgressDialog getPdRecoger() {
        return pdRecoger;
    }

    public TextView getTxtKm() {
        return txtKm;
    }

    public TextView getTxtTiempo() {
        return txtTiempo;
    }

    public TextView getLblEstadoSolicitud() {
        return lblEstadoSolicitud;
    }
    
    /**
     * Ends a pending request. Type 1 is the user's own cancel and asks first. Type 2 is the
     * timeout from TiempoDeEspera, which cancels at once and then explains why. Both send
     * cancelarSolicitud(0), show type 1 drivers and restore the request button, map, menu and
     * drawer. Any other value does nothing.
     */
    public void cancelarEnvio(int tipo) {
        switch (tipo) {
            case 1:
                homePrincipalCliente.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogViewXmlAlerta == null)
                        {
                            viewXmlAlerta = homePrincipalCliente.getLayoutInflater()
                                    .inflate(R.layout.alerta_2_btn, null);
                            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                            lblMensaje.setText("Seguro que desea cancelar la solicitud.");
                            btnCancelarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
                            btnCancelarAlerta.setText("No");
                            btnCancelarAlerta.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogViewXmlAlerta.dismiss();
                                }
                            });
                            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                            btnAceptarAlerta.setText("Si");
                            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Stops the timer before cancelling. setCiclo ends its loop,
                                    // setTiempo resets the count and cancel(true) interrupts its
                                    // sleep.
                                    tiempoDeEspera.setCiclo();
                                    tiempoDeEspera.setTiempo();
                                    tiempoDeEspera.cancel(true);
                                    tiempoDeEspera.onCancelled();
                                    FirebaseServicioClte.cancelarSolicitud(0);
                                    FirebaseServicioClte.limpiarTaxistas();
                                    FirebaseServicioClte.posicionDeTaxistas(1);
                                    imgViewUbicacion.setVisibility(View.VISIBLE);
                                    lyout_enviando_solicitud.setVisibility(View.INVISIBLE);
                                    imgViewEnEspera.clearAnimation();
                                    imgViewPedir.setVisibility(View.VISIBLE);
                                    imgViewPedir.startAnimation(animation);
                                    homePrincipalCliente.habilitarMapa();
                                    imgViewPedir.setEnabled(true);
                                    imgViwMenu.setEnabled(true);
                                    homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                                    dialogViewXmlAlerta.dismiss();
                                }
                            });
                            dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                            dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                            dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
                });
                break;
            // Runs on the UI thread, posted there by the timer, which has already stopped its own
            // loop.
            case 2:
                FirebaseServicioClte.cancelarSolicitud(0);
                FirebaseServicioClte.limpiarTaxistas();
                FirebaseServicioClte.posicionDeTaxistas(1);
                imgViewUbicacion.setVisibility(View.VISIBLE);
                lyout_enviando_solicitud.setVisibility(View.INVISIBLE);
                imgViewEnEspera.clearAnimation();
                imgViewPedir.setVisibility(View.VISIBLE);
                imgViewPedir.startAnimation(animation);
                homePrincipalCliente.habilitarMapa();
                imgViewPedir.setEnabled(true);
                imgViwMenu.setEnabled(true);
                homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                homePrincipalCliente.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialogViewXmlAlerta == null)
                        {
                            viewXmlAlerta = homePrincipalCliente.getLayoutInflater()
                                    .inflate(R.layout.alerta_1_btn, null);
                            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                            lblMensaje.setText("Tiempo agotado intente nuevamente.");
                            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                            btnAceptarAlerta.setText("Aceptar");
                            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogViewXmlAlerta.dismiss();
                                }
                            });
                            dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                            dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                            dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
                });
                
                break;
        }
    }
    
    /**
     * Slides the vehicle panel up and locks the request button, menu and drawer until the panel is
     * closed.
     */
    public void pedirServicio() {
        lyout_solicitud_clte.animate().y(
                lyout_demo.getTop()).setDuration(0).start();
        imgViewUbicacion.setVisibility(View.INVISIBLE);
        animationSlide = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_arriba);
        lyout_solicitud_clte.startAnimation(animationSlide);
        lyout_solicitud_clte.setVisibility(View.VISIBLE);
        imgViewPedir.setEnabled(false);
        imgViwMenu.setEnabled(false);
        homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        
    }
    
    public SolicitudEnvia getSolicitudEnvia() {
        return solicitudEnvia;
    }
    
    public LinearLayout getLyout_solicitud_clte() {
        return lyout_solicitud_clte;
    }
    
    public LinearLayout getLyout_panel_solicitud() {
        return lyout_panel_solicitud;
    }
    
    public RelativeLayout getLyout_panel_clte() {
        return lyout_panel_clte;
    }
    public EditText getTxtDireccion() {
        return txtDireccion;
    }
    /**
     * Sets the pickup point. It fills the origin field by geocoding, zooms to 15, moves or creates
     * marker A, and, once both markers exist, starts MarcarPuntos for the route. Any failure is
     * swallowed.
     */
    public void setPuntoA(LatLng puntoA_temp) {
        try {
            getAutoDireccion(puntoA_temp, txtDireccionTemp);
            ultimoPunto = 1;
            camPosition = new CameraPosition.Builder()
                    .target(puntoA_temp)
                    .zoom(15)
                    .build();
            homePrincipalCliente.getMmap().animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 100, null);
            if (getMarketPuntoA == null) {
                markerOptionsPuntoA = new MarkerOptions();
                markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
                getMarketPuntoA = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoA.position(puntoA_temp));
                getMarketPuntoA.setDraggable(true);
                getMarketPuntoA.setSnippet("puntoA");
            } else {
                getMarketPuntoA.setPosition(puntoA_temp);
            }
            // A route is requested only when both points exist, so picking A alone draws no line.
            if (getMarketPuntoA != null && getMarketPuntoB != null) {
                marcarRutaTaxista = new MarcarPuntos(new Distancia(getMarketPuntoA.getPosition().latitude, getMarketPuntoA.getPosition().longitude,
                        getMarketPuntoB.getPosition().latitude, getMarketPuntoB.getPosition().longitude));
                marcarRutaTaxista.setHomePrincipalCliente(homePrincipalCliente);
                marcarRutaTaxista.setFragmentMapaCliente(main);
                marcarRutaTaxista.execute();
            }
        } catch (Exception ignored) {
        
        }
    }
    
    /**
     * Works like setPuntoA but for the destination, at zoom 13. If marker A is missing, it is
     * placed at the current position so the route can be requested right away.
     */
    public void setPuntoB(LatLng puntoB_temp) {
        try {
            getAutoDireccion(puntoB_temp, txtDireccionTempDestino);
            ultimoPunto = 2;
            camPosition = new CameraPosition.Builder()
                    .target(puntoB_temp)
                    .zoom(13)
                    .build();
            homePrincipalCliente.getMmap().animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 100, null);
            if (getMarketPuntoB == null) {
                markerOptionsPuntoB = new MarkerOptions();
                markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
                getMarketPuntoB = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoB.position(puntoB_temp));
                getMarketPuntoB.setDraggable(true);
                getMarketPuntoB.setSnippet("puntoB");
            } else {
                getMarketPuntoB.setPosition(puntoB_temp);
            }
            if (getMarketPuntoA == null) {
                markerOptionsPuntoA = new MarkerOptions();
                markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
                getMarketPuntoA = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoA.position(HomePrincipalCliente.getLatLngActual()));
                getMarketPuntoA.setDraggable(true);
                getMarketPuntoA.setSnippet("puntoA");
            }
            if (getMarketPuntoA != null && getMarketPuntoB != null) {
                marcarRutaTaxista = new MarcarPuntos(new Distancia(getMarketPuntoA.getPosition().latitude, getMarketPuntoA.getPosition().longitude,
                        getMarketPuntoB.getPosition().latitude, getMarketPuntoB.getPosition().longitude));
                marcarRutaTaxista.setHomePrincipalCliente(homePrincipalCliente);
                marcarRutaTaxista.setFragmentMapaCliente(main);
                marcarRutaTaxista.execute();
            }
        } catch (Exception ignored) {
        
        }
    }
    
    /**
     * Reverse-geocodes a point into a text field. It tries a Spanish geocoder, then the default
     * locale, and returns at once if neither can be created.
     */
    private void getAutoDireccion(final LatLng latLng, final AutoCompleteTextView txtDireccion) {
        try {
            geocoderPuntos = new Geocoder(homePrincipalCliente, spanish);
        } catch (Exception e) {
            try {
                geocoderPuntos = new Geocoder(homePrincipalCliente, Locale.getDefault());
            } catch (Exception ignored) {
                return;
            }
        }
        // getFromLocation can block on a network lookup, so it runs off the main thread, and the
        // field is filled back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getFromLocation throws IOException when no service answers. That is
                    // swallowed and the field keeps its old text.
                    addressesPuntos = geocoderPuntos.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    // With no result the field keeps its old text.
                    if (addressesPuntos != null && addressesPuntos.size() > 0) {
                        addressPuntos = addressesPuntos.get(0);
                        String dir = addressPuntos.getAddressLine(0);
                        // Long lines are cut to 34 characters plus "..", so a 40-character line
                        // shows as 36 characters.
                        if (dir != null && dir.length() > 34) {
                            dir = dir.substring(0, 34) + "..";
                        }
                        final String direccion = dir;
                        // post runs the update on the main thread, which is the only thread
                        // allowed to touch views.
                        txtDireccion.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null first address line falls back to AsyncTaskGeolocalizacion
                                // for the same point.
                                if (direccion == null) {
                                    asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                                    asyncTaskGeolocalizacion.setEditText(txtDireccion);
                                    asyncTaskGeolocalizacion.setLatLng(new LatLng(latLng.latitude, latLng.longitude));
                                    asyncTaskGeolocalizacion.execute();
                                } else {
                                    txtDireccion.setText(direccion);
                                    txtDireccion.setSelection(txtDireccion.getText().length());
                                    txtDireccion.clearFocus();
                                }
                            }
                        });
                    }
                } catch (Exception ignored) {

                }
            }
        }).start();
    }
    
    //PUNTOS A Y B

    public void dibujarPuntos(ListaLatLgn listadoLatLgn) {
        // Draws the route from a list of points on the UI thread. While the vehicle panel is open,
        // it also shows the distance and the fares for that route.
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Shows the info window of the point set last. Hiding and showing a window
                    // that is already open redraws it, so its content is current.
                    if (ultimoPunto == 1 && getMarketPuntoA!=null && getMarketPuntoB!=null) {
                        if (getMarketPuntoB.isInfoWindowShown()) {
                            getMarketPuntoB.hideInfoWindow();
                            getMarketPuntoA.showInfoWindow();
                        } else {
                            if (!getMarketPuntoA.isInfoWindowShown() && getMarketPuntoB!=null) {
                                getMarketPuntoA.showInfoWindow();
                            } else {
                                if (getMarketPuntoA.isInfoWindowShown() && getMarketPuntoB!=null) {
                                    getMarketPuntoA.hideInfoWindow();
                                    getMarketPuntoA.showInfoWindow();
                                }
                            }
                        }
                    }

                    if (ultimoPunto == 2 && getMarketPuntoA!=null && getMarketPuntoB!=null) {
                        if (getMarketPuntoA.isInfoWindowShown()) {
                            getMarketPuntoA.hideInfoWindow();
                            getMarketPuntoB.showInfoWindow();
                        } else {
                            if (!getMarketPuntoB.isInfoWindowShown()) {
                                getMarketPuntoB.showInfoWindow();
                            } else {
                                getMarketPuntoB.hideInfoWindow();
                                getMarketPuntoB.showInfoWindow();
                            }
                        }
                    }

                    if (polyline != null) {
                        polyline.remove();
                    }

                    // The old line was removed above, so only one route is on the map. It is drawn
                    // 10 pixels wide, green and geodesic.
                    polylineOptions = new PolylineOptions();
                    polylineOptions.addAll(listadoLatLgn.getListado());
                    polylineOptions.width(10);
                    polylineOptions.color(Color.rgb(52, 168, 83));
                    polylineOptions.geodesic(true);
                    polyline = homePrincipalCliente.getMmap().addPolyline(polylineOptions);
                } catch (Exception ex) {
                }

                try {
                    // The car fare table is shown by default, and the minibus button swaps in the
                    // other one.
                    if (lyout_solicitud_clte.getVisibility() == View.VISIBLE) {
                            lyoutTarifario.setVisibility(View.VISIBLE);
                            lyoutTarifarioMinibus.setVisibility(View.INVISIBLE);
                            lyoutKm.setVisibility(View.VISIBLE);
                            lblKmTarifa.setText(String.valueOf(HomePrincipalCliente.getKm()));
                            // onChildAdded fires once for every existing row under
                            // "tarifario/<empresa>" and then again for each new row. Each row is
                            // one km range for one vehicle type. Only rows whose range contains
                            // the current km write a price. The listener of an earlier route is
                            // removed first, so getLyoutDefault leaves none behind.
                            if (childTarifario != null) {
                                dbTarifario.removeEventListener(childTarifario);
                            }
                            dbTarifario = FirebaseDatabase.getInstance().getReference("tarifario").child(empresa);
                            childTarifario = dbTarifario.addChildEventListener(new ChildEventListener() {
                                @Override
                                public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                                    montoTarifario = dataSnapshot.getValue(MontoTarifario.class);

                                    // Ranges include both ends. Fare = km × standar + base,
                                    // rounded. With km 5, standar 30 and base 100, the row gives
                                    // 250 and shows "RD 250". If two rows of the same type both
                                    // contain the km, the row read last is the one shown.
                                    if (homePrincipalCliente.getKm() >= montoTarifario.getKmDesde() && homePrincipalCliente.getKm() <= montoTarifario.getKmHasta() && montoTarifario.getTipoDeVehiculo() == 1) {
                                        calcularTarifa = (float) homePrincipalCliente.getKm() * (float) montoTarifario.getStandar();
                                        total = calcularTarifa + montoTarifario.getBase();
                                        txtTarifa1.setText("RD " + String.valueOf(Math.round(total)));
                                    }

                                    // A type 2 row fills both txtTarifa2 and the 8-seat txtTarifa8
                                    // from the same fare.
                                    if (homePrincipalCliente.getKm() >= montoTarifario.getKmDesde() && homePrincipalCliente.getKm() <= montoTarifario.getKmHasta() && montoTarifario.getTipoDeVehiculo() == 2) {
                                        calcularTarifa = (float) homePrincipalCliente.getKm() * (float) montoTarifario.getStandar();
                                        total = calcularTarifa + montoTarifario.getBase();
                                        txtTarifa2.setText("RD " + String.valueOf(Math.round(total)));
                                        txtTarifa8.setText("RD " + String.valueOf(Math.round(total)));
                                    }

                                    if (homePrincipalCliente.getKm() >= montoTarifario.getKmDesde() && homePrincipalCliente.getKm() <= montoTarifario.getKmHasta() && montoTarifario.getTipoDeVehiculo() == 212) {
                                        calcularTarifa = (float) homePrincipalCliente.getKm() * (float) montoTarifario.getStandar();
                                        total = calcularTarifa + montoTarifario.getBase();
                                        txtTarifa12.setText("RD " + String.valueOf(Math.round(total)));
                                    }

                                    if (homePrincipalCliente.getKm() >= montoTarifario.getKmDesde() && homePrincipalCliente.getKm() <= montoTarifario.getKmHasta() && montoTarifario.getTipoDeVehiculo() == 216) {
                                        calcularTarifa = (float) homePrincipalCliente.getKm() * (float) montoTarifario.getStandar();
                                        total = calcularTarifa + montoTarifario.getBase();
                                        txtTarifa16.setText("RD " + String.valueOf(Math.round(total)));
                                    }

                                    if (homePrincipalCliente.getKm() >= montoTarifario.getKmDesde() && homePrincipalCliente.getKm() <= montoTarifario.getKmHasta() && montoTarifario.getTipoDeVehiculo() == 224) {
                                        calcularTarifa = (float) homePrincipalCliente.getKm() * (float) montoTarifario.getStandar();
                                        total = calcularTarifa + montoTarifario.getBase();
                                        txtTarifa24.setText("RD " + String.valueOf(Math.round(total)));
                                    }

                                    if (homePrincipalCliente.getKm() >= montoTarifario.getKmDesde() && homePrincipalCliente.getKm() <= montoTarifario.getKmHasta() && montoTarifario.getTipoDeVehiculo() == 3) {
                                        calcularTarifa = (float) homePrincipalCliente.getKm() * (float) montoTarifario.getStandar();
                                        total = calcularTarifa + montoTarifario.getBase();
                                        txtTarifa3.setText("RD " + String.valueOf(Math.round(total)));
                                        Log.e("Jeepeta", "" + String.valueOf(Math.round(total)));
                                    }

                                    if (homePrincipalCliente.getKm() >= montoTarifario.getKmDesde() && homePrincipalCliente.getKm() <= montoTarifario.getKmHasta() && montoTarifario.getTipoDeVehiculo() == 4) {
                                        calcularTarifa = (float) homePrincipalCliente.getKm() * (float) montoTarifario.getStandar();
                                        total = calcularTarifa + montoTarifario.getBase();
                                        txtTarifa4.setText("RD " + String.valueOf(Math.round(total)));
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
                } catch (Exception ex) {

                }
            }
        });
    }

    /**
     * Called when a driver takes the request. It stores the driver, stops the wait timer, unlocks
     * the map, menu and drawer, fills the driver panel with photos, name and vehicle, and starts
     * listening for chat.
     */
    public void taxistaRecibido(Taxista taxistaRecibido) {
        // Enabled again after a previous trip disabled it in state 4 or 5.
        btnCancelarServicio.setEnabled(true);
        taxista = taxistaRecibido;
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lyout_destino.setVisibility(View.INVISIBLE);
                    lyout_direccion.setVisibility(View.INVISIBLE);
                    // Other drivers' markers are removed now that one is assigned.
                    FirebaseServicioClte.limpiarTaxistas();
                    lblEstatus.setText("Taxista en camino");
                    tiempoDeEspera.setCiclo();
                    tiempoDeEspera.setTiempo();
                    tiempoDeEspera.cancel(true);
                    tiempoDeEspera.onCancelled();
                    lyout_enviando_solicitud.setVisibility(View.INVISIBLE);
                    imgViewEnEspera.clearAnimation();
                    homePrincipalCliente.habilitarMapa();
                    imgViwMenu.setEnabled(true);
                    homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    // Each photo loads in its own task. A failure leaves that image as it was and
                    // does not stop the rest.
                    try {
                        photoChofer = new CargarImagen(imgChofer);
                        photoChofer.execute(taxista.getRegistroTaxista().getUrlFoto());
                    } catch (Exception ex) {

                    }
                    try {
                        photoVehiculo = new CargarImagen(imgVehiculo);
                        photoVehiculo.execute(taxista.getRegistroTaxista().getUrlCarro());
                    } catch (Exception ex) {

                    }
                    txtNombreChofer.setText(taxista.getRegistroTaxista().getNombre() + " " + taxista.getRegistroTaxista().getApellido());
                    txtVehiculo.setText(taxista.getRegistroTaxista().getVehiculo());
                    lyoutTaxistaRecibido.setVisibility(View.VISIBLE);
                    inicialChat();
                } catch (Exception ex) {

                }
            }
        });

    }

    /**
     * Restaura el flujo del mapa si el cliente esta en medio de una solicitud
     *
     * @param taxistaRecibido
     * @param solicitud
     */
    public void restaurar(Taxista taxistaRecibido, Solicitud solicitud) {
        btnCancelarServicio.setEnabled(true);
        FirebaseServicioClte.limpiarTaxistas();
        taxista = taxistaRecibido;
        this.solicitud = solicitud;
        // Rebuilds the request object so getSolicitudEnvia returns the pickup of the restored
        // trip.
        solicitudEnvia = new SolicitudEnvia(solicitud.getDireccion(), solicitud.getRef());
        solicitudEnvia.setLat(solicitud.getLat());
        solicitudEnvia.setLng(solicitud.getLng());
        // Markers are drawn only for a request with a destination, since 0,0 means none. They
        // cannot be dragged.
        if (solicitud.getLatDestino() != 0.0 && solicitud.getLngDestino() != 0.0) {
            markerOptionsPuntoA = new MarkerOptions();
            markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
            getMarketPuntoA = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoA.position(new LatLng(solicitud.getLat(), solicitud.getLng())));
            getMarketPuntoA.setDraggable(false);
            getMarketPuntoA.setSnippet("puntoA");
            markerOptionsPuntoB = new MarkerOptions();
            markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
            getMarketPuntoB = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoB.position(new LatLng(solicitud.getLatDestino(), solicitud.getLngDestino())));
            getMarketPuntoB.setDraggable(false);
            getMarketPuntoB.setSnippet("puntoB");
        }
        imgViewUbicacion.setVisibility(View.INVISIBLE);
        lyout_destino.setVisibility(View.INVISIBLE);
        lyout_direccion.setVisibility(View.INVISIBLE);
        lyout_enviando_solicitud.setVisibility(View.INVISIBLE);
        imgViewEnEspera.clearAnimation();
        homePrincipalCliente.habilitarMapa();
        imgViwMenu.setEnabled(true);
        homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        try {
            photoChofer = new CargarImagen(imgChofer);
            photoChofer.execute(taxista.getRegistroTaxista().getUrlFoto());
        } catch (Exception e) {
        }
        try {
            photoVehiculo = new CargarImagen(imgVehiculo);
            photoVehiculo.execute(taxista.getRegistroTaxista().getUrlCarro());
        } catch (Exception e) {
        }
        txtNombreChofer.setText(taxista.getRegistroTaxista().getNombre() + " " + taxista.getRegistroTaxista().getApellido());
        txtVehiculo.setText(taxista.getRegistroTaxista().getVehiculo());
        lyoutTaxistaRecibido.setVisibility(View.VISIBLE);
        // State 2 is on the way, 3 is arrived and shows the cancel layout, 4 and 5 are aboard and
        // in service with cancel disabled, and 6 is finished and loads the invoice. Any other
        // state leaves the panel as set above.
        switch (solicitud.getEstado()) {
            case 2:
                lblEstatus.setText("Taxista en camino");
                break;
            case 3:
                lblEstatus.setText("El taxista ya llego");
                lyoutEstimado.setVisibility(View.INVISIBLE);
                lyoutCancelar.setVisibility(View.VISIBLE);
                break;
            case 4:
                lblEstatus.setText("Abordo");
                btnCancelarServicio.setEnabled(false);
                break;
            case 5:
                lblEstatus.setText("En Servicio");
                btnCancelarServicio.setEnabled(false);
                break;
            case 6:
                limpiarRestaurado();
                break;
            default:
                break;
        }
        // Set last, so isRestaurado turns true only after the whole rebuild.
        restaurado = true;
        inicialChat();
    }

    /**
     * Actualiza la vista segun el estado recibido del taxista
     *
     * @param estado
     */
    public void estadoDelTaxista(final int estado) {
        // Any driver state first swaps the estimate layout for the cancel layout.
        if (lyoutEstimado.getVisibility() == View.VISIBLE) {
            lyoutEstimado.setVisibility(View.INVISIBLE);
            lyoutCancelar.setVisibility(View.VISIBLE);
        }
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (estado) {
                    case 3:
                        lblEstatus.setText("El chofer ya llego");
                        // If both markers are hidden, marker B and the route are shown again, and
                        // B can no longer be dragged.
                        if (getMarketPuntoA != null && !getMarketPuntoA.isVisible() && getMarketPuntoB != null && !getMarketPuntoB.isVisible()) {
                            try {
                                getMarketPuntoB.setVisible(true);
                                getMarketPuntoB.setDraggable(false);
                                polyline.setVisible(true);
                            } catch (Exception e) {
                                Log.e("PuntoErr", "" + e.getMessage());
                            }
                        }
                        // The arrival notice appears only if no other dialog is open.
                        if (dialogViewXmlAlerta == null) {
                            viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                            lblMensaje.setText("El chofer ya llego.");
                            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogViewXmlAlerta.dismiss();
                                }
                            });
                            dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                            dialogViewXmlAlerta.setContentView(viewXmlAlerta);
                            dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
                        break;
                    case 4:
                        lblEstatus.setText("Abordo");
                        // Once the rider is aboard, the service can no longer be cancelled from
                        // here. The arrival dialog and the notifications are cleared.
                        btnCancelarServicio.setEnabled(false);
                        if (dialogViewXmlAlerta != null && dialogViewXmlAlerta.isShowing()) {
                            dialogViewXmlAlerta.dismiss();
                        }
                        HomePrincipalCliente.eliminarNotificaciones();
                        break;
                    case 5:
                        lblEstatus.setText("En Servicio");
                        btnCancelarServicio.setEnabled(false);
                        break;
                    case 6:
                        // Finished: loads the invoice into the summary panel.
                        limpiarMapa();
                        break;
                    // Cancelled by the other side. Accepting the notice resets the whole screen as
                    // btnEnviar does, without a rating.
                    case 7:
                        if (dialogViewXmlAlerta != null && dialogViewXmlAlerta.isShowing())
                            dialogViewXmlAlerta.dismiss();
                        if (dialogViewXmlAlertaCancelacion == null) {
                            viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_1_btn, null);
                            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
                            lblMensaje.setText("El servicio ha sido cancelado.");
                            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
                            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    btnConfirmar.setEnabled(true);
                                    polylineOptions = null;
                                    polyline = null;
                                    getMarketCliente = null;
                                    markerOptionsCliente = null;
                                    markerOptionsPuntoA = null;
                                    markerOptionsPuntoB = null;
                                    getMarketPuntoA = null;
                                    getMarketPuntoB = null;
                                    homePrincipalCliente.limpiarMapa();
                                    if (txtDireccionTemp.getVisibility() == View.VISIBLE) {
                                        btnCerrarDireccion.callOnClick();
                                        txtDireccionTempDestino.setText("");
                                    }
                                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                                    lyoutCalificacion.setVisibility(View.INVISIBLE);
                                    FirebaseServicioClte.limpiar();
                                    lyoutTaxistaRecibido.setVisibility(View.INVISIBLE);
                                    imgNuevoMensaje.setVisibility(View.INVISIBLE);
                                    if (lyoutOpciones.getVisibility() == View.VISIBLE)
                                        btnMasOpciones.callOnClick();
                                    imgViewPedir.setVisibility(View.VISIBLE);
                                    imgViewPedir.startAnimation(animation);
                                    lyoutCancelar.setVisibility(View.INVISIBLE);
                                    lyoutEstimado.setVisibility(View.VISIBLE);

                                    btnConfirmar.setEnabled(true);
                                    polylineOptions = null;
                                    polyline = null;
                                    getMarketCliente = null;
                                    markerOptionsCliente = null;
                                    markerOptionsPuntoA = null;
                                    markerOptionsPuntoB = null;
                                    getMarketPuntoA = null;
                                    getMarketPuntoB = null;
                                    homePrincipalCliente.limpiarMapa();
                                    habilitarMap();
                                    if (txtDireccionTemp.getVisibility() == View.VISIBLE) {
                                        btnCerrarDireccion.callOnClick();
                                        txtDireccionTempDestino.setText("");
                                    }
                                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                                    lyoutCalificacion.setVisibility(View.INVISIBLE);
                                    try {
                                        dialogViewXmlAlertaCancelacion.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            dialogViewXmlAlertaCancelacion = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
                            dialogViewXmlAlertaCancelacion.setContentView(viewXmlAlerta);
                            dialogViewXmlAlertaCancelacion.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialogViewXmlAlertaCancelacion.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
                            dialogViewXmlAlertaCancelacion.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialogViewXmlAlertaCancelacion = null;
                                }
                            });
                            dialogViewXmlAlertaCancelacion.setCancelable(false);
                            dialogViewXmlAlertaCancelacion.show();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Loads the invoice for the current request and shows the summary panel with the driver's
     * photo.
     */
    private void limpiarMapa() {
        mDatabaseFactura = FirebaseDatabase.getInstance().getReference("factura").child(empresa);
        // Reads once the factura/<empresa> rows whose solicitud_key equals the request id. Each
        // match sets factura and keyFactura. The UI runnables read the factura field when they
        // run, so with several matches the last one is shown and used. With no match, the panel
        // stays hidden.
        Query query = mDatabaseFactura.orderByChild("solicitud_key").equalTo(HomePrincipalCliente.getIdSolicitud());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (final DataSnapshot data : dataSnapshot.getChildren()) {
                    factura = data.getValue(Factura.class);
                    keyFactura = data.getKey();
                    homePrincipalCliente.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                imgChoferFinalizado.setImageDrawable(imgChofer.getDrawable());
                            } catch (Exception e) {
                            }
                            txtKmRecorrido.setText(String.valueOf(factura.getKm()));
                            txtTiempoRecorrido.setText(factura.getDuracion());
                            txtFacturado.setText(String.valueOf(factura.getFacturado()));
                            txtMonto.setText(String.valueOf(factura.getMontoTotal()));
                            txtMontoTotal.setText(String.valueOf(factura.getMontoTotal()));
                            txtParadaRecorrida.setText("" + factura.getParada());
                            lyoutServicioFinalizado.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        query.addListenerForSingleValueEvent(postListener);
        // Runs at once, before the query answers, so the driver's name appears first.
        txtNombreTaxista.setText(taxista.getRegistroTaxista().getNombre() + " " + taxista.getRegistroTaxista().getApellido());
    }

    public TextView getTxtMontoEstimado() {
        return txtMontoEstimado;
    }

    public LinearLayout getLyoutEspera() {
        return lyoutEspera;
    }
    public Marker getGetMarketPuntoA() {
        return getMarketPuntoA;
    }

    public Marker getGetMarketPuntoB() {
        return getMarketPuntoB;
    }

    public Polyline getPolyline() {
        return polyline;
    }

    public boolean isRestaurado() {
        return restaurado;
    }

    /**
     * Back first closes the options panel and returns false, so the caller does not minimise.
     * Otherwise it returns true.
     */
    public boolean pressBack() {
        boolean minimizar = true;
        if (lyoutOpciones.getVisibility() == View.VISIBLE) {
            btnMasOpciones.callOnClick();
            minimizar = false;
        }
        return minimizar;
    }

    /**
     * Works like limpiarMapa for a restored request, but without copying the driver photo. It
     * shows the panel even before a matching invoice arrives, or when none does.
     */
    private void limpiarRestaurado() {
        mDatabaseFactura = FirebaseDatabase.getInstance().getReference("factura").child(empresa);
        Query query = mDatabaseFactura.orderByChild("solicitud_key").equalTo(HomePrincipalCliente.getIdSolicitud());
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot dato : dataSnapshot.getChildren()) {
                    factura = dato.getValue(Factura.class);
                    keyFactura = dato.getKey();
                    homePrincipalCliente.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            txtKmRecorrido.setText(String.valueOf(factura.getKm()));
                            txtTiempoRecorrido.setText(factura.getDuracion());
                            txtFacturado.setText(String.valueOf(factura.getFacturado()));
                            txtMonto.setText(String.valueOf(factura.getMontoTotal()));
                            txtMontoTotal.setText(String.valueOf(factura.getMontoTotal()));
                            txtParadaRecorrida.setText("" + factura.getParada());
                            lyoutServicioFinalizado.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        txtNombreTaxista.setText(taxista.getRegistroTaxista().getNombre() + " " + taxista.getRegistroTaxista().getApellido());
        lyoutServicioFinalizado.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels a request that a driver has taken, after asking. It sends cancelarSolicitud(8),
     * unlike the 0 used for a pending request, then resets the screen and reloads the car drivers.
     */
    public void cancelarServicico() {
        if (dialogViewXmlAlerta == null) {
            viewXmlAlerta = homePrincipalCliente.getLayoutInflater().inflate(R.layout.alerta_2_btn, null);
            lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
            lblMensaje.setText("Deseas continuar con la cancelación? .");
            btnCancelarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
            btnCancelarAlerta.setText("No");
            btnCancelarAlerta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogViewXmlAlerta.dismiss();
                }
            });
            btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
            btnAceptarAlerta.setText("Si");
            btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lyout_destino.setVisibility(View.VISIBLE);
                    lyout_direccion.setVisibility(View.INVISIBLE);
                    FirebaseServicioClte.cancelarSolicitud(8);
                    FirebaseServicioClte.setKeyPush();
                    FirebaseServicioClte.limpiar();
                    lyoutTaxistaRecibido.setVisibility(View.INVISIBLE);
                    imgNuevoMensaje.setVisibility(View.INVISIBLE);
                    if (lyoutOpciones.getVisibility() == View.VISIBLE) {
                        btnMasOpciones.callOnClick();
                    }
                    imgViewPedir.setVisibility(View.VISIBLE);
                    imgViewPedir.startAnimation(animation);
                    lyoutCancelar.setVisibility(View.INVISIBLE);
                    lyoutEstimado.setVisibility(View.VISIBLE);
                    btnConfirmar.setEnabled(true);
                    polylineOptions = null;
                    polyline = null;
                    getMarketCliente = null;
                    markerOptionsCliente = null;
                    markerOptionsPuntoA = null;
                    markerOptionsPuntoB = null;
                    getMarketPuntoA = null;
                    getMarketPuntoB = null;
                    homePrincipalCliente.limpiarMapa();
                    habilitarMap();
                    if (txtDireccionTemp.getVisibility() == View.VISIBLE) {
                        btnCerrarDireccion.callOnClick();
                        txtDireccionTempDestino.setText("");
                    }
                    lyoutServicioFinalizado.setVisibility(View.INVISIBLE);
                    lyoutCalificacion.setVisibility(View.INVISIBLE);
                    dialogViewXmlAlerta.dismiss();
                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(1);
                }
            });
            dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
            dialogViewXmlAlerta.setContentView(viewXmlAlerta);
            dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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

    // Polls every 10 seconds; after the sixth tick it cancels the pending request
    private final class TiempoDeEspera extends AsyncTask<Void, Void, Void> {
        /**
         * tiempo counts finished 10-second sleeps, and ciclo keeps the loop going. Starting from
         * 0, the check sees 6 after six sleeps, so the timeout fires after about 60 seconds.
         */
        protected int tiempo = 0;
        protected boolean ciclo = true;

        public TiempoDeEspera() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            while (ciclo) {
                try {
                    // Hands the timeout to the UI thread, where cancelarEnvio(2) restores the
                    // screen. cancel(true) then interrupts the final sleep.
                    if (tiempo == 6) {
                        tiempo = 0;
                        ciclo = false;
                        homePrincipalCliente.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelarEnvio(2);
                            }
                        });
                        cancel(true);
                    }
                    tiempo++;
                    // An interrupt from cancel(true) throws here and is swallowed. The loop then
                    // ends once ciclo is false.
                    Thread.sleep(10000);

                } catch (Exception e) {
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // Called directly by cancelarEnvio and taxistaRecibido as well as by the framework. It
            // cancels only a task that has not finished.
            if (getStatus() != Status.FINISHED) {
                cancel(true);
            }
        }

        public void setTiempo() {
            this.tiempo = 0;
        }

        public void setCiclo() {
            this.ciclo = false;
        }
    }

    /**
     * Shows the rating panel after the invoice is confirmed.
     */
    private void habilitarComentario() {
        lyoutCalificacion.setVisibility(View.VISIBLE);
    }

    private void inicialChat() {
        // Listens on mensajeria/<empresa>/servicios/<request id>. onChildAdded fires for every
        // message already there and then for each new one.
        mDatabaseChat = FirebaseDatabase.getInstance().getReference("mensajeria").child(empresa).child("servicios").child(HomePrincipalCliente.getIdSolicitud());
        childEventListenerChat = mDatabaseChat.addChildEventListener(new ChildEventListener() {

            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                mensajeChat = dataSnapshot.getValue(MensajeChat.class);
                // When no chat activity exists, the message is saved in the local store with 1,
                // and the chat is opened only while intentChat is null.
                if (ActivityChat.getMain() == null && mensajeChat != null) {
                    try {
                        mensajeChat.setId(dataSnapshot.getKey());
                        // The store is opened for each message and closed in finally, even if
                        // saving fails.
                        dataBaseLocal = new DataBaseLocal(homePrincipalCliente);
                        dataBaseLocal.abrir();
                        dataBaseLocal.guardarMensajes(mensajeChat, 1);
                    } catch (Exception e) {
                    } finally {
                        try {
                            dataBaseLocal.cerrar();
                        } catch (Exception er1) {
                        }
                    }
                    if (intentChat == null) {
                        intentChat = new Intent(homePrincipalCliente, ActivityChat.class);
                        intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        extras = new Bundle();
                        extras.putString("canal", "servicios");
                        extras.putString("subCanal", HomePrincipalCliente.getIdSolicitud());
                        intentChat.putExtras(extras);
                        startActivity(intentChat);
                    }
                } else if (ActivityChat.getMain() != null && mensajeChat != null && ActivityChat.isMinimizada()) {
                    intentChat = new Intent(homePrincipalCliente, ActivityChat.class);
                    intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    extras = new Bundle();
                    extras.putString("canal", "servicios");
                    extras.putString("subCanal", HomePrincipalCliente.getIdSolicitud());
                    intentChat.putExtras(extras);
                    mostrarNotificacion("Nuevo Mensaje", mensajeChat.getMensaje(), intentChat);
                    imgNuevoMensaje.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });
    }

    /**
     * Removes the chat listener. The null check makes repeated calls harmless, which matters
     * because onDestroyView and habilitarMap both call it.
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
     * Alerts the user to a chat message with the badge, a screen wake, a vibration, a beep and a
     * status notification that opens the chat.
     */
    private void mostrarNotificacion(String temp, String mensaje, Intent objto) {
        imgNuevoMensaje.setVisibility(View.VISIBLE);
        notiTitulo = homePrincipalCliente.getResources().getString(R.string.noti_titulo);
        notiContenido = homePrincipalCliente.getResources().getString(R.string.noti_contenido);
        notiTemp = homePrincipalCliente.getResources().getString(R.string.noti_temp);
        PowerManager powerManager = (PowerManager) homePrincipalCliente.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is acquired. Releasing it right
        // away leaves the normal screen timeout in charge.
        screenLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "TAG");
        screenLock.acquire();
        screenLock.release();
        try {
            // vibrador and mp stay set until the beep finishes, so messages that arrive meanwhile
            // neither vibrate nor beep again.
            if (vibrador == null) {
                vibrador = (Vibrator) homePrincipalCliente.getSystemService(Context.VIBRATOR_SERVICE);
                vibrador.vibrate(1500);
            }
        } catch (Exception er) {
        }
        try {
            if (mp == null) {
                this.afd = homePrincipalCliente.getAssets().openFd("beep.mp3");
                mp = new MediaPlayer();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.release();
                        mp = null;
                        vibrador = null;
                    }
                });
                mp.setDataSource(this.afd.getFileDescriptor(), this.afd.getStartOffset(),
                        this.afd.getLength());
                // The descriptor can be closed once setDataSource has returned, because the player
                // keeps its own copy.
                this.afd.close();
                mp.prepare();
                mp.start();
            }
        } catch (Exception er) {
        }
        activityNotificacion = objto;
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        activityNotificacion.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the latest intent's.
        pendingIntent = PendingIntent.getActivity(homePrincipalCliente, 0, activityNotificacion, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager =
                (NotificationManager) homePrincipalCliente.getSystemService(Context.NOTIFICATION_SERVICE);

        notification = new NotificationCompat.Builder(homePrincipalCliente)
                .setTicker(notiTemp)
                .setContentIntent(pendingIntent)
                .setContentTitle(temp)
                .setContentText(mensaje)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(homePrincipalCliente.getResources(), R.mipmap.ic_launcher)).build();

        // FLAG_INSISTENT repeats the alert sound until the notification is opened or cleared, and
        // FLAG_AUTO_CANCEL removes it on tap. The LED blinks blue, two seconds on and two off. Id
        // 1 makes each message replace the previous notification.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
        notification.ledARGB = Color.BLUE;
        notification.ledOnMS = 2000;
        notification.ledOffMS = 2000;
        notificationManager.notify(1, notification);

    }

    /**
     * Lets inicialChat open the chat again for the next message and hides the badge.
     */
    public void setIntentChatNull() {
        intentChat = null;
        extras = null;
        imgNuevoMensaje.setVisibility(View.INVISIBLE);
    }

    public ImageView getImgViewPedir() {
        return imgViewPedir;
    }

    /**
     * On success, the first place in the buffer sets point A. The buffer is released on both
     * branches because it holds its data until then.
     */
    private ResultCallback<PlaceBuffer> callbackItemOrigen = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
            } else {
                Place place = places.get(0);

                setPuntoA(place.getLatLng());

                places.release();
            }
        }
    };

    /**
     * Does the same for the destination, through setPuntoB.
     */
    private ResultCallback<PlaceBuffer> callbackItemDestino = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
            } else {
                Place place = places.get(0);

                setPuntoB(place.getLatLng());

                places.release();
            }
        }
    };
}
