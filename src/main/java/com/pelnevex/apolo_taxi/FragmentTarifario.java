/*
 * Lets the user pick an origin and a destination address from Places autocomplete suggestions and
 * shows each pick as a short street address. A chosen suggestion's place id is looked up through
 * the Places GeoDataApi, and the result callback passes its coordinates to setPuntoA or setPuntoB.
 * getAutoDireccion then reverse-geocodes them on a worker thread and writes the address line back
 * into the matching field on the UI thread. setHomePrincipalCliente must run before onCreateView,
 * because the adapters, the place lookups and the Geocoder all use that activity and its
 * GoogleApiClient.
 */
package com.pelnevex.apolo_taxi;

import adaptador.PlaceAutocompleteAdapter;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import servidor.AsyncTaskGeolocalizacion;

public class FragmentTarifario extends Fragment {

    /**
     * Static, so it outlives a single fragment instance; onCreateView detaches the old view from
     * its former parent before inflating a new one.
     */
    private static View rootView;
    private ViewGroup parent;
    /**
     * Reassigned on every reverse-geocode call and read from the worker thread that call starts;
     * the origin and destination lookups both use these three fields.
     */
    private Geocoder geocoderPuntos;
    private List<Address> addressesPuntos;

    private Locale spanish;
    private Address addressPuntos;
    private PlaceAutocompleteAdapter autocompletaOrigen;
    private PlaceAutocompleteAdapter autocompletaDestino;
    private AutoCompleteTextView txtDireccionTemp;
    private AutoCompleteTextView txtDireccionTempDestino;
    private AsyncTaskGeolocalizacion asyncTaskGeolocalizacion;
    private HomePrincipalCliente homePrincipalCliente;
    private HomePrincipalTaxista homePrincipalTaxista;
    private FragmentMapaCliente main;
    private Fragment mapa;

    protected LayoutInflater padre;
    protected ViewGroup viewGroupPadre;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the inflater and container from the latest onCreateView call in the protected
        // fields.
        padre = inflater;
        this.viewGroupPadre = container;
        if (rootView != null) {
            parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        try {
            // If inflation throws, the exception is swallowed and the code below works with
            // whatever rootView already holds.
            rootView = inflater.inflate(R.layout.map_tarifario, container, false);
        } catch (Exception e) {

        }
        txtDireccionTemp = (AutoCompleteTextView) rootView.findViewById(R.id.txtDireccionTemp);
        txtDireccionTempDestino = (AutoCompleteTextView) rootView.findViewById(R.id.txtDireccionTempDestino);
        // aqui se setea AUTO EDIT TEXT
        autocompletaOrigen = new PlaceAutocompleteAdapter(homePrincipalCliente,
                homePrincipalCliente.getGoogleApiClient());
        autocompletaDestino = new PlaceAutocompleteAdapter(homePrincipalCliente,
                homePrincipalCliente.getGoogleApiClient());

        txtDireccionTemp.setAdapter(autocompletaOrigen);
        txtDireccionTemp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position indexes this adapter's own prediction list, so each field
                // resolves against its own adapter.
                final AutocompletePrediction item = autocompletaOrigen.getItem(position);
                final String placeId = item.getPlaceId();

                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(homePrincipalCliente.getGoogleApiClient(), placeId);
                // The lookup is asynchronous; callbackItemOrigen receives the PlaceBuffer later
                // and fills the origin field.
                placeResult.setResultCallback(callbackItemOrigen);
            }
        });

        txtDireccionTempDestino.setAdapter(autocompletaDestino);
        txtDireccionTempDestino.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final AutocompletePrediction item = autocompletaDestino.getItem(position);
                final String placeId = item.getPlaceId();

                PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(homePrincipalCliente.getGoogleApiClient(), placeId);
                // Same flow as the origin field, but callbackItemDestino routes the result to
                // setPuntoB and the destination field.
                placeResult.setResultCallback(callbackItemDestino);
            }
        });

        // The map is a child fragment declared in the inflated layout, so it is fetched from the
        // child fragment manager and only handed on when it exists.
        if (getChildFragmentManager().findFragmentById(R.id.mapTarifario) != null) {
            mapa = getChildFragmentManager().findFragmentById(R.id.mapTarifario);
            try {
                // Only the client activity receives the map fragment; the taxista branch is empty.
                if (homePrincipalCliente != null) {
                    homePrincipalCliente.setMapFragmentTarifario(mapa);
                } else if (homePrincipalTaxista != null) {

                }

            } catch (Exception e) {

            }

        }


        return rootView;
    }

    /**
     * The PlaceBuffer is released on both paths because it holds data from the Places API; a
     * failed status leaves the destination field unchanged.
     */
    private ResultCallback<PlaceBuffer> callbackItemDestino = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
            } else {
                // A lookup by place id returns that one place, so the first entry is used.
                Place place = places.get(0);

                setPuntoB(place.getLatLng());

                places.release();
            }
        }
    };


    /**
     * Mirror of callbackItemDestino for the origin field, routing the coordinates to setPuntoA.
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
     * Any exception from starting the lookup is swallowed, so a failure leaves the origin field as
     * it was.
     */
    public void setPuntoA(LatLng latLng) {
        try {
            getAutoDireccion(latLng, txtDireccionTemp);
        } catch (Exception e) {

        }
    }

    public void setPuntoB(LatLng latLng) {
        try {
            getAutoDireccion(latLng, txtDireccionTempDestino);
        } catch (Exception e) {

        }
    }

    /**
     * Resolves coordinates to an address line and writes it into campoTexto; if the geocoder
     * returns no addresses, nothing is posted and the field keeps its text.
     */
    private void getAutoDireccion(final LatLng pPosicion, final AutoCompleteTextView campoTexto) {
        spanish = new Locale("es", "ES");

        try {
            // Asks for Spanish (Spain) results first and falls back to the device locale only if
            // building the Geocoder throws; if both throw, the error is logged and no lookup runs.
            geocoderPuntos = new Geocoder(homePrincipalCliente, spanish);
        } catch (Exception exception) {
            try {
                geocoderPuntos = new Geocoder(homePrincipalCliente, Locale.getDefault());

            } catch (Exception e) {
                Log.e("Posicion", e.getMessage() + "");
                return;
            }
        }

        // The lookup can block on network I/O, so it runs off the main thread, and the field is
        // filled back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Asks for at most one result; its exceptions are caught and logged below.
                    addressesPuntos = geocoderPuntos.getFromLocation(pPosicion.latitude, pPosicion.longitude, 1);

                    if (addressesPuntos != null && addressesPuntos.size() > 0) {
                        addressPuntos = addressesPuntos.get(0);
                        String linea = addressPuntos.getAddressLine(0);
                        // Caps the text at 34 characters plus "..": a 40-character line becomes
                        // its first 34 characters followed by "..", 36 in all.
                        if (linea != null && linea.length() > 34) {
                            linea = linea.substring(0, 34) + "..";
                        }
                        // Copied into a final local so the UI-thread Runnable below can capture
                        // it.
                        final String direccion = linea;
                        campoTexto.post(new Runnable() {
                            @Override
                            public void run() {
                                // direccion is null only when the first address has no line at
                                // index 0.
                                if (direccion != null) {
                                    campoTexto.setText(direccion);
                                    // Places the cursor at the end of the new text before focus is
                                    // removed from the field.
                                    campoTexto.setSelection(campoTexto.getText().length());
                                    campoTexto.clearFocus();
                                } else {
                                    // sin direccion del geocoder: se busca en segundo plano
                                    try {
                                        // The background task receives the field and the
                                        // coordinates and takes over filling in campoTexto.
                                        asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
                                        asyncTaskGeolocalizacion.setEditText(campoTexto);
                                        asyncTaskGeolocalizacion.setLatLng(new LatLng(pPosicion.latitude, pPosicion.longitude));
                                        asyncTaskGeolocalizacion.execute();
                                    } catch (Exception e) {

                                    }

                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    Log.e("Posicion", e.getMessage() + "");
                }
            }
        }).start();
    }

    /**
     * Needed before onCreateView, which builds the adapters and place lookups from this activity.
     */
    public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente) {
        this.homePrincipalCliente = homePrincipalCliente;
    }

    public void setHomePrincipalTaxista(HomePrincipalTaxista homePrincipalTaxista) {
        this.homePrincipalTaxista = homePrincipalTaxista;
    }
}
