package com.pelnevex.apolo_taxi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import control.CalcularDistancia;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import modelo.Distancia;
import modelo.Taxista;

import servicio.FirebaseServicioClte;

/**
 * Client map screen. It drives one service request from start to finish: pick a vehicle type, set
 * the pickup point, confirm the address, wait for a driver, follow the assigned driver, pay the
 * invoice and rate the driver. Most state lives in fields that the click handlers below read and
 * reset, so the order in which handlers run matters.
 */
public class FragmentMapaCliente extends Fragment {

    /**
     * Static, so the inflated view is shared by every instance of this fragment. onCreateView
     * detaches it from its old parent first, because a view that still has a parent cannot be
     * added to another one.
     */
    private static View rootView;
    private static boolean restaurado = false;

    /**
     * The route line and its options are static like rootView. The rating handler nulls both when
     * a service ends.
     */
    private static PolylineOptions polylineOptions;
    private static Polyline polyline;
    protected LayoutInflater padre;
    private Taxista taxista;
    private String empresa;
    private HomePrincipalCliente homePrincipalCliente;
    private FragmentMapaCliente main;
    private ProgressDialog pdRecoger;
    private MarkerOptions markerOptionsCliente, markerOptionsPuntoA, markerOptionsPuntoB;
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
    private Dialog dialogViewXmlAlerta;
    private EditText txtDireccion;
    private AutoCompleteTextView txtDireccionTemp;
    private AutoCompleteTextView txtDireccionTempDestino;
    private double latSolicitud, lngSolicitud, latSolicitudA, lngSolicitudA;
    private double resDistancia;
    private BigDecimal bdLatA, bdLngA, bdLat, bdLng, bdResDistancia;

    private DatabaseReference mDatabaseFactura, mDatabaseCalificacion;
    private String keyFactura, keyCalificacion;
    private HashMap<String, Object> hpFactura, envioDeCalificacion;
    private int tipoSeleccionado, calificacion, cantidadSeleccionada, posicionActual;
    private InputMethodManager imm;
    private float yTemp;
    private float _yDelta;
    private Intent intentChat;
    private Bundle extras;
    private ViewGroup parent;
    private Locale spanish;

    /**
     * homePrincipalCliente must already be set when this runs, because it is dereferenced outside
     * any try block. Every view lookup and listener is wired inside one try block. An exception
     * there silently skips every view after it, so the order of the lookups is significant.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        main = this;
        // Reset on every creation, so a fresh view is never treated as restored.
        restaurado = false;
        spanish = new Locale("es", "ES");

        padre = inflater;
        viewGroupPadre = container;

        // Default rating. If the client sends without tapping a star, the value 1 is stored. The
        // first star also only sets 1, because its own icon is never changed.
        calificacion = 1;

        // Removes the previous view from its old container before a new one is inflated.
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        empresa = homePrincipalCliente.getResources().getString(R.string.empresa);
        // Drops the ".com" part of the company resource, e.g. "taxi.com" becomes "taxi".
        empresa = empresa.replace(".com", "");

        // attachToRoot is false, so the fragment manager attaches the view. If inflation throws,
        // rootView keeps its previous value, which may be null, and the lookups below fail inside
        // their try blocks.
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


        // From here on, one failing lookup (for example an id missing from the layout) stops all
        // later wiring without any error being reported.
        try {
            //Metodo de pago
            btnTarjeta = (ImageView) rootView.findViewById(R.id.btnTarjeta);
            btnTarjeta.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        // View.setBackground only exists from API 16. Older devices use the
                        // deprecated setBackgroundDrawable. The same split appears in every
                        // selector below.
                        if (Build.VERSION.SDK_INT < 16) {
                            btnTarjeta.setBackgroundDrawable(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackgroundDrawable(null);
                        } else {
                            btnTarjeta.setBackground(getResources().getDrawable(R.drawable.estilo_chat_perfil));
                            btnEfectivo.setBackground(null);
                        }
                    } catch (Exception e) {
                    }


                    // The card button writes metodo 1 and the cash button writes 2. updateChildren
                    // merges only this key into the invoice node and leaves its other fields
                    // alone. Both mDatabaseFactura and keyFactura must be set by the invoice flow
                    // before either button is tapped.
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

                    // Opens the chat for this service. The sub-channel is the current request id,
                    // so the messages belong to this request only.
                    intentChat = new Intent(homePrincipalCliente, ActivityChat.class);
                    intentChat.setFlags(541065216);
                    extras = new Bundle();
                    extras.putString("canal", "servicios");
                    extras.putString("subCanal", homePrincipalCliente.getIdSolicitud());
                    intentChat.putExtras(extras);

                    startActivity(intentChat);

                    // Hides the new-message badge once the chat has been opened from it, and
                    // clears the pending notifications.
                    imgNuevoMensaje.setVisibility(View.INVISIBLE);

                    homePrincipalCliente.eliminarNotificaciones();
                }
            });


            //Hablar Conductor
            lyoutIcollamarChof = (LinearLayout) rootView.findViewById(R.id.lyoutIcollamarChof);
            lyoutIcollamarChof.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {


                    // The same dialog field is shared by the call prompt and the off-position
                    // prompt, so only one of them can be shown at a time. The onDismiss listener
                    // sets the field back to null so that the next tap can build a new dialog.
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


                                // Toggles the options panel exactly as a tap on the options button
                                // would, before the dialer opens.
                                btnMasOpciones.callOnClick();

                                try {
                                    // Strips dashes, dots and spaces from the driver's phone, e.g.
                                    // "809-555 12.34" becomes "tel:8095551234". ACTION_CALL places
                                    // the call directly and needs the CALL_PHONE permission. Any
                                    // exception here is swallowed, so no call is made and no
                                    // message is shown.
                                    startActivity(new Intent(Intent.ACTION_CALL,
                                            Uri.parse("tel:" + taxista.getRegistroTaxista().getTelefono().replace("-", "").replace(".", "").replace(" ", ""))));
                                } catch (Exception e) {
                                }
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
                        // Not cancelable, so the Back key does not close the prompt. Only the No
                        // and Si buttons dismiss it.
                        dialogViewXmlAlerta.setCancelable(false);
                        dialogViewXmlAlerta.show();
                    }
                }
            });


            //Layoutde chat en solicitud en proceso
            lyoutIcoChatClte = (LinearLayout) rootView.findViewById(R.id.lyoutIcoChatClte);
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
            // The waiting logo animates for as long as this view exists.
            animationEspera = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.anim_btn_principal);

            imgLogo = (ImageView) rootView.findViewById(R.id.imgLog);

            imgLogo.startAnimation(animationEspera);


            //Estrellas de calificacion
            lyout_direccion = (RelativeLayout) rootView.findViewById(R.id.lyout_direccion);
            // Star handlers. Each one sets calificacion to 1 through 5 and fills stars 2 through
            // N. Stars above N are shown empty. Star 1 always stays as the layout draws it.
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
            txtNombreTaxista = (TextView) rootView.findViewById(R.id.txtNombreTaxista);

            txtKmRecorrido = (TextView) rootView.findViewById(R.id.txtKmRecorrido);
            txtTiempoRecorrido = (TextView) rootView.findViewById(R.id.txtTiempoRecorrido);
            txtParadaRecorrida = (TextView) rootView.findViewById(R.id.txtParadaRecorrida);

            txtFacturado = (TextView) rootView.findViewById(R.id.txtFacturado);
            txtDescontado = (TextView) rootView.findViewById(R.id.txtDescontado);
            txtMonto = (TextView) rootView.findViewById(R.id.txtMonto);
            txtMontoTotal = (TextView) rootView.findViewById(R.id.txtMontoTotal);

            btnConfirmar = (Button) rootView.findViewById(R.id.btnConfirmar);
            btnConfirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Disabled so that a second tap cannot write the paid status twice. It is
                    // re-enabled only after the rating is sent.
                    btnConfirmar.setEnabled(false);


                    hpFactura = new HashMap<>();
                    // Marks the invoice with estatus 2 and then opens the comment and rating step.
                    hpFactura.put("estatus", 2);
                    mDatabaseFactura.child(keyFactura).updateChildren(hpFactura);


                    habilitarComentario();
                }
            });


            //layotue calificacion
            lyoutCalificacion = (LinearLayout) rootView.findViewById(R.id.lyoutCalificacion);
            txtNotaCalificacion = (EditText) rootView.findViewById(R.id.txtNotaCalificacion);

            btnEnviar = (Button) rootView.findViewById(R.id.btnEnviar);
            btnEnviar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {

                        // Switches the payment highlight back to cash, so the next service starts
                        // with cash shown as selected.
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


                        // The invoice reference is dropped here. Until a new one is set, the card,
                        // cash and confirm buttons have no node to write to.
                        mDatabaseFactura = null;
                        lyoutTaxistaRecibido.setVisibility(View.INVISIBLE);

                        // Collapses the options panel only if it is open, because the button
                        // toggles it.
                        if (lyoutOpciones.getVisibility() == View.VISIBLE) {
                            btnMasOpciones.callOnClick();
                        }


                        imgViewPedir.setVisibility(View.VISIBLE);
                        imgViewPedir.startAnimation(animation);
                        lyoutCancelar.setVisibility(View.INVISIBLE);
                        lyoutEstimado.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                    }


                    // The rating write has its own try block, so a failure while resetting the
                    // panels above does not prevent it.
                    try {
                        lyout_destino.setVisibility(View.VISIBLE);
                        lyout_direccion.setVisibility(View.INVISIBLE);

                        envioDeCalificacion = new HashMap<>();
                        envioDeCalificacion.put("id_cliente", homePrincipalCliente.getFirebaseUser().getUid());
                        envioDeCalificacion.put("calificacion", calificacion);
                        envioDeCalificacion.put("comentario", txtNotaCalificacion.getText().toString());
                        envioDeCalificacion.put("solicitud_id", homePrincipalCliente.getIdSolicitud());
                        // ServerValue.TIMESTAMP is replaced with the server's time when the write
                        // is stored, not the device's time.
                        envioDeCalificacion.put("fecha", ServerValue.TIMESTAMP);


                        // Path is calificaciones / driver's company / cliente_a_taxista / driver
                        // id. The taxista field must be set, or the write is skipped by the catch.
                        mDatabaseCalificacion = FirebaseDatabase.getInstance().getReference("calificaciones").
                                child(taxista.getRegistroTaxista().getEmpresa()).child("cliente_a_taxista").
                                child(taxista.getRegistroTaxista().getId());

                        // push() creates a new, unique, time-ordered key, so every rating is added
                        // as a new child and none overwrite each other.
                        keyCalificacion = mDatabaseCalificacion.push().getKey();

                        mDatabaseCalificacion.child(keyCalificacion).setValue(envioDeCalificacion);

                    } catch (Exception e) {
                    }


                    habilitarMap();


                    btnConfirmar.setEnabled(true);


                    FirebaseServicioClte.setKeyPush();
                    FirebaseServicioClte.limpiar();

                    // Clears the static route and all three markers. The next request then starts
                    // with no point A, so the pickup falls back to the camera centre.
                    polylineOptions = null;
                    polyline = null;

                    getMarketCliente = null;
                    markerOptionsCliente = null;
                    markerOptionsPuntoA = null;
                    markerOptionsPuntoB = null;
                    getMarketPuntoA = null;
                    getMarketPuntoB = null;


                    homePrincipalCliente.limpiarMapa();


                    // If the destination search is still open, it is closed through its own
                    // button. That also clears the map and refreshes the car-type taxis.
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
            imgViewPedir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A new request always starts as car type 1 with quantity 1, whatever was
                    // selected before.
                    tipoSeleccionado = 1;
                    cantidadSeleccionada = 1;

                    lyoutKm.setVisibility(View.INVISIBLE);
                    lblKmTarifa.setText("0");

                    lyoutTarifario.setVisibility(View.INVISIBLE);
                    lyoutTarifarioMinibus.setVisibility(View.INVISIBLE);


                    // Device position, used to decide whether the pickup point is far from where
                    // the client is.
                    try {
                        latSolicitudA = homePrincipalCliente.getLatLngActual().latitude;
                        lngSolicitudA = homePrincipalCliente.getLatLngActual().longitude;
                    } catch (Exception ex) {
                        latSolicitudA = homePrincipalCliente.getLatLngActual().latitude;
                        lngSolicitudA = homePrincipalCliente.getLatLngActual().longitude;
                    }


                    try {
                        // Pickup is point A if that marker exists and is visible. Otherwise it is
                        // the point under the centre of the map.
                        if (getMarketPuntoA != null &&
                                getMarketPuntoA.isVisible()) {

                            latSolicitud = getMarketPuntoA.getPosition().latitude;
                            lngSolicitud = getMarketPuntoA.getPosition().longitude;
                        } else {

                            latSolicitud = homePrincipalCliente.getMmap().getCameraPosition().target.latitude;
                            lngSolicitud = homePrincipalCliente.getMmap().getCameraPosition().target.longitude;
                        }


                        // All four coordinates are rounded to 5 decimals with half-even rounding
                        // before the distance is computed, e.g. 18.4861234 becomes 18.48612.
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

                        // The distance is rounded to 2 decimals, e.g. 0.2049 becomes 0.20. If any
                        // step above throws, the distance becomes 0, so the request goes out
                        // without the off-position prompt.
                        bdResDistancia = new BigDecimal(resDistancia).setScale(2, RoundingMode.HALF_EVEN);
                        resDistancia = bdResDistancia.doubleValue();
                    } catch (Exception e) {
                        resDistancia = 0;
                    }


                    // The comparison is strict, so a rounded distance of exactly 0.2 counts as
                    // being at the current position. A distance of 0.21 shows the prompt. The
                    // value is in whatever units CalcularDistancia returns.
                    if (resDistancia > 0.2d) {

                        // onClick already runs on the UI thread. In that case runOnUiThread runs
                        // the block immediately.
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

                                            // 0 means the client confirmed a pickup away from the
                                            // device position. 1 means the pickup is within the
                                            // threshold.
                                            posicionActual = 0;
                                            // The service is requested first. Dismissing
                                            // afterwards then clears the shared dialog field
                                            // through its onDismiss listener.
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
            lyout_solicitud_clte.setOnTouchListener(new View.OnTouchListener() {

                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    // Drag handler for the request panel. The panel can only move downwards from
                    // lyout_demo's top edge. Releasing it more than 20 px below that edge closes
                    // the panel.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Saves the offset between the panel's top and the finger, so the
                            // panel does not jump under the finger when it starts moving. Example:
                            // panel at 600 and finger at 650 give an offset of -50.
                            _yDelta = view.getY() - event.getRawY();
                            break;

                        case MotionEvent.ACTION_UP:

                            // yTemp still holds the last position from a move event. Releasing it
                            // more than 20 px below the resting top restores the default panels
                            // and puts the panel back on lyout_demo's bounds.
                            if (yTemp > (lyout_demo.getTop() + 20)) {
                                getLyoutDefault();
                                btnSolicitud.setEnabled(true);
                                imgViewUbicacion.setVisibility(View.VISIBLE);
                                lyout_solicitud_clte.setVisibility(View.INVISIBLE);
                                animationSlide = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_abajo);
                                lyout_solicitud_clte.startAnimation(animationSlide);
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

                            // Continuing the example, with the finger at 700 the panel goes to
                            // 650.
                            yTemp = event.getRawY() + _yDelta;

                            // Positions above the resting top are ignored, so the panel cannot be
                            // dragged upwards.
                            if (yTemp > lyout_demo.getTop()) {

                                btnSolicitud.setEnabled(true);
                                view.animate()
                                        .y(yTemp)
                                        .setDuration(0)
                                        .start();
                            }
                            break;
                        default:
                            // Other actions are not consumed. The three handled above return true,
                            // so this view keeps receiving the gesture.
                            return false;
                    }
                    return true;
                }
            });


            lyout_panel_clte = (RelativeLayout) rootView.findViewById(R.id.lyout_panel_clte);
            lyout_panel_solicitud = (LinearLayout) rootView.findViewById(R.id.lyout_panel_solicitud);
            btnSolicitud = (Button) rootView.findViewById(R.id.btn_solicitar);
            btnSolicitud.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stays disabled until cancel, accept or a drag-down on the panel enables it
                    // again.
                    btnSolicitud.setEnabled(false);

                    // Both fields are cleared before the address lookup, so an old address is
                    // never shown for a new pickup.
                    txtDireccion.setText("");
                    txtDetalle.setText("");


                    homePrincipalCliente.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The null check keeps a second tap from opening a second progress
                            // dialog. onDismiss sets the field back to null.
                            if (pdRecoger == null) {
                                pdRecoger = new ProgressDialog(homePrincipalCliente);
                                pdRecoger.setMessage("Espere por favor...");
                                pdRecoger.setCancelable(false);

                                pdRecoger.setOnShowListener(new DialogInterface.OnShowListener() {

                                    @Override
                                    public void onShow(DialogInterface dialog) {

                                        // The address is looked up for point A when that marker is
                                        // shown. Otherwise the device position is used, matching
                                        // the pickup choice made when requesting.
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

                                // Whoever closes the progress dialog moves the flow on: the
                                // request panel replaces the client panel and solicitar runs.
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
            btnCancelar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel and accept both give back the request button and the client panel.
                    // Only accept sends the request.
                    btnSolicitud.setEnabled(true);
                    lyout_panel_clte.setVisibility(View.VISIBLE);
                    lyout_panel_solicitud.setVisibility(View.INVISIBLE);

                    habilitarMap();
                }
            });
            btnAceptar = (Button) rootView.findViewById(R.id.btnAceptar);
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
            btnCancelarSolicitudEnEspera.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    cancelarEnvio(1);
                }
            });

            imgViewEnEspera = (ImageView) rootView.findViewById(R.id.imgViewEnEspera);
            // Long-press on the waiting image cancels just like the cancel button. It returns
            // false, so the press is not consumed.
            imgViewEnEspera.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    cancelarEnvio(1);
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
            // Vehicle selectors. tipoSeleccionado and cantidadSeleccionada are set in pairs: 1/1,
            // 2/8, 212/12, 216/16, 224/24, 3/1 and 4/1. When a selector refreshes the taxis, it
            // passes the same value it stores in tipoSeleccionado.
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


                    // The taxis of the previous type are cleared before those of the new type are
                    // requested, so the two sets never appear together on the map.
                    FirebaseServicioClte.limpiarTaxistas();
                    FirebaseServicioClte.posicionDeTaxistas(1);
                }
            });


            //btn minibus
            lyoutMinibus = (LinearLayout) rootView.findViewById(R.id.lyoutMinibus);
            lyoutMinibus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Replaces the vehicle row with the minibus-size row and preselects the size 8
                    // option, which sets the same pair as its own button.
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


                    // The minibus fare table is shown only when both route markers and their
                    // positions exist.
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
            btnMasOpciones.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The check is against GONE, so any other visibility counts as open and the
                    // next tap closes the panel.
                    if (lyoutOpciones.getVisibility() == View.GONE) {

                        lyoutOpciones.setAnimation(AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_arriba));
                        lyoutOpciones.startLayoutAnimation();

                        // The assigned-driver panel is animated together with the options panel
                        // when it opens, but not when it closes.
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
            // Long-press selects the whole address and hides the keyboard. It returns false, so
            // the default long-press behaviour also runs.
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
            // Tapping the destination field or the search button opens the same destination
            // search.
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
            btnCerrarDireccion.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Closing the search resets the route. map.clear removes every marker and
                    // line, including the taxis. Points A and B and the polyline are nulled, so
                    // the next pickup uses the map centre.
                    lyout_direccion.setVisibility(View.INVISIBLE);
                    txtDireccionTemp.setText("");
                    txtDireccionTempDestino.setText("");
                    txtDireccionTempDestino.clearFocus();

                    homePrincipalCliente.getMmap().clear();

                    getMarketPuntoA = null;
                    getMarketPuntoB = null;
                    polyline = null;

                    // Recentres on the device before the car-type taxis are loaded again below.
                    homePrincipalCliente.miUbicacion();

                    imm = (InputMethodManager) homePrincipalCliente.getSystemService(homePrincipalCliente.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(homePrincipalCliente.getCurrentFocus().getWindowToken(), 0);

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
            btnBuscarDestino.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    habilitarBusqueda();
                }
            });
        } catch (Exception e) {
        }

        // This may be null if the first inflation failed, and it is only partly wired if a lookup
        // above threw.
        return rootView;
    }

}
