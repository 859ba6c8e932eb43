package com.pelnevex.apolo_taxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import control.CargarImagen;
import modelo.Factura;
import modelo.Solicitud;
import modelo.SolicitudEnvia;
import modelo.Taxista;

import servicio.FirebaseServicioClte;

public class FragmentMapaCliente extends Fragment {

    /**
     * Static, so the value is shared by every instance and survives the fragment being recreated.
     * restaurar sets it to true.
     */
    private static boolean restaurado = false;
    /**
     * The route is static and so is shared across instances. The cancellation handler nulls it
     * before a new request.
     */
    private static PolylineOptions polylineOptions;
    private static Polyline polyline;
    private Dialog dialogViewXmlAlerta, dialogViewXmlAlertaCancelacion;
    private HomePrincipalCliente homePrincipalCliente;
    private Solicitud solicitud;
    private Taxista taxista;
    private String empresa;
    private CargarImagen photoChofer, photoVehiculo;
    private TextView txtNombreTaxista, txtNombreChofer, txtVehiculo, txtKmRecorrido, txtTiempoRecorrido, txtFacturado, txtMonto, txtMontoTotal, txtParadaRecorrida;
    private TextView lblEstatus;
    private ImageView imgVehiculo, imgChofer, imgChoferFinalizado, imgViewUbicacion, imgViewEnEspera;
    private AutoCompleteTextView txtDireccionTemp, txtDireccionTempDestino;
    private RelativeLayout lyout_destino, lyout_direccion, lyout_enviando_solicitud;
    private Button btnAceptarAlerta, btnCancelarServicio, btnConfirmar, btnAceptar;
    private MarkerOptions markerOptionsCliente, markerOptionsPuntoA, markerOptionsPuntoB;
    private Marker getMarketCliente, getMarketPuntoA, getMarketPuntoB;
    private Animation animation;
    private LinearLayout lyoutEstimado, lyoutCancelar, lyoutOpciones, lyoutServicioFinalizado, lyoutTaxistaRecibido, lyoutCalificacion;
    private View viewXmlAlerta;
    private SolicitudEnvia solicitudEnvia;
    private TextView lblMensaje;
    private ImageButton btnCerrarDireccion, btnMasOpciones;
    private ImageView imgViwMenu, imgViewPedir, imgNuevoMensaje;
    private Factura factura;
    private String keyFactura;
    private DatabaseReference mDatabaseFactura;

    /**
     * Restaura el flujo del mapa si el cliente esta en medio de una solicitud
     *
     * @param taxistaRecibido
     * @param solicitud
     */
    public void restaurar(Taxista taxistaRecibido, Solicitud solicitud) {
        // Cancelling is enabled first, and only states 4 and 5 below turn it off again.
        btnCancelarServicio.setEnabled(true);
        FirebaseServicioClte.limpiarTaxistas();
        taxista = taxistaRecibido;
        this.solicitud = solicitud;
        solicitudEnvia = new SolicitudEnvia(solicitud.getDireccion(), solicitud.getRef());
        solicitudEnvia.setLat(solicitud.getLat());
        solicitudEnvia.setLng(solicitud.getLng());
        // Destination markers are added only when both destination coordinates are non-zero. A 0.0
        // in either coordinate is treated as no destination.
        if (solicitud.getLatDestino() != 0.0 && solicitud.getLngDestino() != 0.0) {
            markerOptionsPuntoA = new MarkerOptions();
            markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
            getMarketPuntoA = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoA.position(new LatLng(solicitud.getLat(), solicitud.getLng())));
            getMarketPuntoA.setDraggable(false);
            getMarketPuntoA.setSnippet("puntoA");
            markerOptionsPuntoB = new MarkerOptions();
            markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
            getMarketPuntoB = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoB.position(new LatLng(solicitud.getLatDestino(), solicitud.getLngDestino())));
            getMarketPuntoB.setDraggable(false);
            getMarketPuntoB.setSnippet("puntoA");
        }
        imgViewUbicacion.setVisibility(View.INVISIBLE);
        lyout_destino.setVisibility(View.INVISIBLE);
        lyout_direccion.setVisibility(View.INVISIBLE);
        lyout_enviando_solicitud.setVisibility(View.INVISIBLE);
        imgViewEnEspera.clearAnimation();
        homePrincipalCliente.habilitarMapa();
        imgViwMenu.setEnabled(true);
        homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // An exception while starting the photo load is discarded, so the rest of the restore
        // still runs.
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
        // State codes: 2 en route, 3 arrived, 4 aboard, 5 in service, 6 finished. From state 4 on,
        // cancelling is disabled. Other values leave the label as it is.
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
        // The flag is set after the switch even for state 6. It is static, so it outlives this
        // fragment instance.
        restaurado = true;
        inicialChat();
    }

    /**
     * Actualiza la vista segun el estado recibido del taxista
     *
     * @param estado
     */
    public void estadoDelTaxista(final int estado) {
        // This runs on the calling thread before the runnable below is posted. The first state
        // update of any value swaps the estimate panel for the cancel panel.
        if (lyoutEstimado.getVisibility() == View.VISIBLE) {
            lyoutEstimado.setVisibility(View.INVISIBLE);
            lyoutCancelar.setVisibility(View.VISIBLE);
        }
        // All view changes for the new state are posted to the UI thread, so callers need not be
        // on it.
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (estado) {
                    case 3:
                        lblEstatus.setText("El chofer ya llego");
                        // The destination marker and route are revealed only when both route
                        // markers exist and both are hidden. polyline is static and may be null
                        // here, so any failure is logged and the arrival alert below still shows.
                        if (getMarketPuntoA != null && !getMarketPuntoA.isVisible() && getMarketPuntoB != null && !getMarketPuntoB.isVisible()) {
                            try {
                                getMarketPuntoB.setVisible(true);
                                getMarketPuntoB.setDraggable(false);
                                polyline.setVisible(true);
                            } catch (Exception e) {
                                Log.e("PuntoErr", "" + e.getMessage());
                            }
                        }
                        // Only one arrival alert exists at a time. The dismiss listener resets
                        // this field, so a later state 3 can build a new one.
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
                            // The dialog cannot be closed by back or by an outside touch, only by
                            // its button.
                            dialogViewXmlAlerta.setCancelable(false);
                            dialogViewXmlAlerta.show();
                        }
                        break;
                    case 4:
                        lblEstatus.setText("Abordo");
                        btnCancelarServicio.setEnabled(false);
                        // Boarding closes any arrival alert still on screen, so it is not left
                        // over the in-service view.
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
                        // State 6 means the trip ended. The fare summary is loaded from the
                        // invoice stored for this request.
                        limpiarMapa();
                        break;
                    case 7:
                        // A cancellation first closes the arrival alert, so the two dialogs never
                        // stack.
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
                                    // Accepting the cancellation resets the map, markers, route
                                    // and panels to the state for a new request.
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
                                    // Dismissing fires the listener that nulls the field, so the
                                    // next cancellation builds a fresh dialog. Any exception from
                                    // dismiss is discarded.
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

    private void limpiarMapa() {
        // Invoices are stored under factura/<empresa>, so empresa must be set before state 6 is
        // handled.
        mDatabaseFactura = FirebaseDatabase.getInstance().getReference("factura").child(empresa);
        // The invoice is matched by its solicitud_key against the current request id held by
        // HomePrincipalCliente.
        Query query = mDatabaseFactura.orderByChild("solicitud_key").equalTo(HomePrincipalCliente.getIdSolicitud());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each matching invoice overwrites factura and keyFactura. When nothing matches
                // solicitud_key, the loop never runs and the finished-service panel stays hidden.
                for (final DataSnapshot data : dataSnapshot.getChildren()) {
                    factura = data.getValue(Factura.class);
                    keyFactura = data.getKey();
                    homePrincipalCliente.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The summary reuses the driver photo already shown. If there is
                                // none, the exception is ignored and the image stays unchanged.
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
        // The query is read once and no listener stays attached. onCancelled ignores errors, so a
        // failed read also leaves the summary panel hidden.
        query.addListenerForSingleValueEvent(postListener);
        // This runs right after the query is issued, so the driver name is set before any invoice
        // data arrives.
        txtNombreTaxista.setText(taxista.getRegistroTaxista().getNombre() + " " + taxista.getRegistroTaxista().getApellido());
    }
}
