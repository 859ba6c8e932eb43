package com.pelnevex.apolo_taxi;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import control.CargarImagen;
import modelo.ListaLatLgn;
import modelo.MontoTarifario;
import modelo.Taxista;

import servicio.FirebaseServicioClte;

/**
 * Client map screen. It draws the route, shows fares by vehicle type and shows the driver once one
 * is assigned.
 */
public class FragmentMapaCliente extends Fragment {
    private static Polyline polyline;
    private static PolylineOptions polylineOptions;
    private Button btnCancelarServicio;
    private float calcularTarifa;
    private ChildEventListener childTarifario;
    private DatabaseReference dbTarifario;
    private String empresa;
    private Marker getMarketPuntoA;
    private Marker getMarketPuntoB;
    private HomePrincipalCliente homePrincipalCliente;
    private ImageView imgChofer;
    private ImageView imgVehiculo;
    private ImageView imgViewEnEspera;
    private ImageView imgViwMenu;
    private TextView lblEstatus;
    private TextView lblKmTarifa;
    private LinearLayout lyoutKm;
    private LinearLayout lyoutTarifario;
    private LinearLayout lyoutTarifarioMinibus;
    private LinearLayout lyoutTaxistaRecibido;
    private RelativeLayout lyout_destino;
    private RelativeLayout lyout_direccion;
    private RelativeLayout lyout_enviando_solicitud;
    private LinearLayout lyout_solicitud_clte;
    private MontoTarifario montoTarifario;
    private CargarImagen photoChofer;
    private CargarImagen photoVehiculo;
    private Taxista taxista;
    private TiempoDeEspera tiempoDeEspera;
    private double total;
    private TextView txtNombreChofer;
    private TextView txtTarifa1;
    private TextView txtTarifa12;
    private TextView txtTarifa16;
    private TextView txtTarifa2;
    private TextView txtTarifa24;
    private TextView txtTarifa3;
    private TextView txtTarifa4;
    private TextView txtTarifa8;
    private TextView txtVehiculo;
    private int ultimoPunto;

    /**
     * Updates the marker info windows, redraws the route from the given points and, while a
     * request is being prepared, shows fares for the current distance.
     */
    public void dibujarPuntos(ListaLatLgn listadoLatLgn) {
        // Markers, the polyline and the views are changed on the UI thread, so this method can be
        // called from any thread.
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // When ultimoPunto is 1, the info window moves to point A and B's window is
                    // hidden. This runs only when both markers exist.
                    if (ultimoPunto == 1 && getMarketPuntoA!=null && getMarketPuntoB!=null) {
                        if (getMarketPuntoB.isInfoWindowShown()) {
                            getMarketPuntoB.hideInfoWindow();
                            getMarketPuntoA.showInfoWindow();
                        } else {
                            // Hiding and showing the same marker redraws its info window with
                            // current content. Calling showInfoWindow only once would leave the
                            // old content on screen.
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

                    // This is the same handling as for point A, but for point B when ultimoPunto
                    // is 2.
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

                    // Remove the previous route before drawing the new one so only one route line
                    // stays on the map. The field is static, so a new call also clears a line
                    // drawn by another instance of this fragment.
                    if (polyline != null) {
                        polyline.remove();
                    }

                    // Build new options on every call so points from the earlier route are not
                    // carried over. Any failure in this block is swallowed, and the tariff block
                    // below still runs.
                    polylineOptions = new PolylineOptions();
                    polylineOptions.addAll(listadoLatLgn.getListado());
                    polylineOptions.width(10);
                    polylineOptions.color(Color.rgb(52, 168, 83));
                    polylineOptions.geodesic(true);
                    polyline = homePrincipalCliente.getMmap().addPolyline(polylineOptions);
                } catch (Exception ex) {
                }

                try {
                    // The tariff panel is filled only while the request panel is showing.
                    if (lyout_solicitud_clte.getVisibility() == View.VISIBLE) {
                            lyoutTarifario.setVisibility(View.VISIBLE);
                            lyoutTarifarioMinibus.setVisibility(View.INVISIBLE);
                            lyoutKm.setVisibility(View.VISIBLE);
                            lblKmTarifa.setText(String.valueOf(HomePrincipalCliente.getKm()));
                            // onChildAdded fires once for every existing row under
                            // "tarifario/<empresa>" and then again for each new row. Each row is
                            // one km range for one vehicle type. Only rows whose range contains
                            // the current km write a price.
                            dbTarifario = FirebaseDatabase.getInstance().getReference("tarifario").child(empresa);
                            childTarifario = dbTarifario.addChildEventListener(new ChildEventListener() {
                                @Override
                                public void onChildAdded(DataSnapshot dataSnapshot, String s) {

                                    montoTarifario = dataSnapshot.getValue(MontoTarifario.class);

                                    // Both range ends are inclusive. If km sits exactly on a
                                    // boundary shared by two rows of the same type, both rows
                                    // match, and the one delivered later sets the text.
                                    if (homePrincipalCliente.getKm() >= montoTarifario.getKmDesde() && homePrincipalCliente.getKm() <= montoTarifario.getKmHasta() && montoTarifario.getTipoDeVehiculo() == 1) {
                                        // The fare is km times the standard rate plus the base.
                                        // For example, 5 km at 20 with a base of 50 gives 5 × 20 +
                                        // 50 = 150, shown as "RD 150". Math.round rounds to the
                                        // nearest whole number.
                                        calcularTarifa = (float) homePrincipalCliente.getKm() * (float) montoTarifario.getStandar();
                                        total = calcularTarifa + montoTarifario.getBase();
                                        txtTarifa1.setText("RD " + String.valueOf(Math.round(total)));
                                    }

                                    if (homePrincipalCliente.getKm() >= montoTarifario.getKmDesde() && homePrincipalCliente.getKm() <= montoTarifario.getKmHasta() && montoTarifario.getTipoDeVehiculo() == 2) {
                                        calcularTarifa = (float) homePrincipalCliente.getKm() * (float) montoTarifario.getStandar();
                                        total = calcularTarifa + montoTarifario.getBase();
                                        txtTarifa2.setText("RD " + String.valueOf(Math.round(total)));
                                        // Type 2 fills two fields with the same amount.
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
     * Called when a driver accepts. It switches the screen from the request state to the assigned
     * driver state and then starts the chat.
     */
    public void taxistaRecibido(Taxista taxistaRecibido) {
        btnCancelarServicio.setEnabled(true);
        taxista = taxistaRecibido;
        homePrincipalCliente.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    lyout_destino.setVisibility(View.INVISIBLE);
                    lyout_direccion.setVisibility(View.INVISIBLE);
                    // Clear the other drivers before showing the assigned one.
                    FirebaseServicioClte.limpiarTaxistas();
                    lblEstatus.setText("Taxista en camino");
                    // Stop the waiting countdown before hiding the request panel and its
                    // animation, so the search no longer runs once a driver has taken the ride.
                    tiempoDeEspera.setCiclo();
                    tiempoDeEspera.setTiempo();
                    tiempoDeEspera.cancel(true);
                    tiempoDeEspera.onCancelled();
                    lyout_enviando_solicitud.setVisibility(View.INVISIBLE);
                    imgViewEnEspera.clearAnimation();
                    // Give back map use, the menu button and the drawer, which are locked while a
                    // request is pending.
                    homePrincipalCliente.habilitarMapa();
                    imgViwMenu.setEnabled(true);
                    homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    // Each photo load has its own try, so a missing URL or failed load does not
                    // stop the driver's name and vehicle from being shown.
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
}
