package com.pelnevex.apolo_taxi;

import adaptador.PlaceAutocompleteAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import modelo.SolicitudEnvia;

import servicio.FirebaseServicioClte;

/**
 * Client-side map screen: picks origin and destination, sets vehicle type and rating, and sends or
 * resends ride requests through FirebaseServicioClte.
 */
public class FragmentMapaCliente extends Fragment {

    // Widgets
    private AutoCompleteTextView txtDireccionTemp;
    private AutoCompleteTextView txtDireccionTempDestino;
    private LinearLayout lyout_solicitud_clte;
    private LinearLayout lyout_demo;
    private RelativeLayout lyout_direccion;
    private ImageView imgViewUbicacion;
    private ImageView imgViwMenu;
    private ImageView imgEstrellaCal2, imgEstrellaCal3, imgEstrellaCal4, imgEstrellaCal5;
    private ImageView imgViewPedir, imgViewEnEspera;
    private LinearLayout lyoutTipoVehiculo;
    private LinearLayout lyoutTarifario;
    private LinearLayout lyoutCarro;
    private LinearLayout lyoutCamioneta;
    private LinearLayout lyoutMinibus, lyoutTipoMinibus, lyoutTarifarioMinibus;
    private LinearLayout lyoutJeepeta;
    private RelativeLayout lyout_enviando_solicitud;
    private EditText txtDireccion, txtDetalle;
    private EditText txtNotaCalificacion;
    private RelativeLayout lyout_panel_clte;
    private Button btnSolicitud;
    private TextView txtKm;
    private TextView txtTiempo;
    private TextView lblEstadoSolicitud;
    //Markers
    private Marker getMarketPuntoA;
    private Marker getMarketPuntoB;
    private PlaceAutocompleteAdapter autocompletaOrigen;
    private PlaceAutocompleteAdapter autocompletaDestino;
    private ChildEventListener childTarifario;
    private DatabaseReference dbTarifario;
    private ViewGroup parent;

    private Animation animation, animationSlide;
    private SolicitudEnvia solicitudEnvia;
    private HomePrincipalCliente homePrincipalCliente;

    private InputMethodManager imm;
    //POLILINEA
    private static Polyline polyline;
    private static boolean restaurado;
    private ProgressDialog pdRecoger;
    private TiempoDeEspera tiempoDeEspera;
    //Variables para solicitar
    private int tipoSeleccionado;
    private int cantidadSeleccionada;
    private int posicionActual;
    private MarkerOptions markerOptionsPuntoA;
    /*
   * En este metodo se preparan los autoComplete y se agregan
   * los listeners o callbacks para cuando se seleccione
   * */
    public void habilitarBusqueda(){
        lyout_direccion.setVisibility(View.VISIBLE);
        getAutoDireccion(homePrincipalCliente.getLatLngActual(), txtDireccionTemp);
        if(getMarketPuntoA != null)
            getMarketPuntoA.setVisible(false);
        if(getMarketPuntoB != null)
            getMarketPuntoB.setVisible(false);
        if(polyline != null)
            polyline.setVisible(false);

        // clear() removes every marker and polyline from the map, so the old references are nulled
        // to avoid reusing removed objects.
        homePrincipalCliente.getMmap().clear();
        getMarketPuntoA = null;
        getMarketPuntoB = null;
        polyline = null;

        markerOptionsPuntoA = new MarkerOptions();
        markerOptionsPuntoA.icon(BitmapDescriptorFactory
                .fromResource(R.drawable.punto_a));
        getMarketPuntoA = homePrincipalCliente.getMmap().addMarker(
                markerOptionsPuntoA.position(homePrincipalCliente
                        .getLatLngActual()));
        // The origin marker can be dragged, and its snippet "puntoA" is the only text that tells
        // it apart from other markers.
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
                // The place lookup is asynchronous, and the full PlaceBuffer only arrives later in
                // callbackItemOrigen.
                final AutocompletePrediction item = autocompletaOrigen.getItem(position);
                final String placeId = item.getPlaceId();
                final PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(homePrincipalCliente.getGoogleApiClient(), placeId);
                placeResult.setResultCallback(callbackItemOrigen);
                imm = (InputMethodManager)homePrincipalCliente.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(homePrincipalCliente.getCurrentFocus().getWindowToken(), 0);

                // If the request panel is hidden, this runs the same handler as tapping
                // imgViewPedir, so the panel opens after a place is chosen.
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
     * Resets the vehicle selection to car, clears the rating stars and note, and detaches the fare
     * listener. It returns true only when the vehicle type panel was already visible.
     */
    public boolean getLyoutDefault(){
        boolean temp = false;
        restaurado = false;
        // The listener is removed before both references are nulled. Any error is ignored, so the
        // rest of the reset always runs.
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
            // Simulating a tap on the car option applies the same selection logic as a user tap.
            lyoutCarro.callOnClick();
            try{
                // The fare panel is shown only when both the origin and destination markers exist.
                if(getMarketPuntoA != null && getMarketPuntoB != null){
                    if(getMarketPuntoA.getPosition() != null & getMarketPuntoB.getPosition() != null){
                        lyoutTarifario.setVisibility(View.VISIBLE);
                        lyoutTarifarioMinibus.setVisibility(View.INVISIBLE);
                    }
                }
            }catch (Exception exe){}
            // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
            // deprecated setBackgroundDrawable.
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
        txtNotaCalificacion.setText("");
        return temp;
    }
    public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente){
        this.homePrincipalCliente = homePrincipalCliente;
    }
    public void solicitar(){
        imgViewUbicacion.setVisibility(View.INVISIBLE);
        // The zero-duration move snaps the panel to lyout_demo's top before the slide-down
        // animation. setTop and setBottom then align its bounds with lyout_demo.
        lyout_solicitud_clte.animate().y(lyout_demo.getTop()).setDuration(0).start();
        animationSlide = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_abajo);
        lyout_solicitud_clte.startAnimation(animationSlide);
        lyout_solicitud_clte.setVisibility(View.INVISIBLE);
        lyout_solicitud_clte.setTop(lyout_demo.getTop());
        lyout_solicitud_clte.setBottom(lyout_demo.getBottom());
        // Resource id 0 removes the panel background.
        lyout_panel_clte.setBackgroundResource(0);
    }
    /**
     * Returns the screen to browsing: it re-enables the map, buttons and drawer, then resets the
     * vehicle and rating state. Errors in that block are swallowed, so limpiarChat always runs.
     */
    public void habilitarMap(){
        this.restaurado = false;
        try{
            if(getMarketPuntoA != null){
                if(getMarketPuntoA.isVisible()){

                }
            }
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

    public void enviarSolicitud()
    {
        lblEstadoSolicitud.setText("Conectando...");
        solicitudEnvia = new SolicitudEnvia(txtDireccion.getText().toString(),
                txtDetalle.getText().toString());
        // Drops ".com" from the company string, e.g. "ejemplo.com" becomes "ejemplo".
        solicitudEnvia.setEmpresa(getResources().getString(R.string.empresa).replace(".com", ""));
        // The origin is marker A's position only when the marker exists and is visible. Otherwise
        // it is the map camera's center.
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
        solicitudEnvia.setSector(homePrincipalCliente.getTxtSectorTemp());
        solicitudEnvia.setUbicacionActual(posicionActual);

        // With no visible destination marker, the destination is sent as 0,0 and direccionDestino
        // is left unset.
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
        // Every send, including renviarSolicitud, starts the request at estado 1.
        solicitudEnvia.setEstado(1);
        // ServerValue.TIMESTAMP is replaced by the Firebase server's own time in milliseconds when
        // written, so the device clock is not used.
        solicitudEnvia.setFecha(ServerValue.TIMESTAMP);
        FirebaseServicioClte.enviarSolicitud(solicitudEnvia);
        imgViewPedir.clearAnimation();
        imgViewPedir.setVisibility(View.INVISIBLE);
        imgViewEnEspera.startAnimation(animation);
        // A new TiempoDeEspera is created for each send instead of reusing the previous one.
        tiempoDeEspera = new TiempoDeEspera();
        tiempoDeEspera.execute();
    }
    /**
     * Resends an existing request and keeps its coordinates, vehicle and addresses. Only the
     * company, device id, user id, estado and fecha are refreshed. The map, imgViewPedir, the menu
     * and the drawer are locked until habilitarMap unlocks them.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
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
}
