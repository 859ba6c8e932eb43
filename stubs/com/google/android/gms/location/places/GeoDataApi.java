// Stand-in for the Google Places API (a server, not to be had here): it answers from the small place list of stubs/lugares.json.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import local.Lugares;

public final class GeoDataApi {

    /**
     * Bounds and filter are ignored here and matches come from Lugares.buscar, while the Places
     * API biases results by the bounds and restricts them by the filter.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                 LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> predicciones = new ArrayList<>();
        for (final Map<String, Object> lugar : Lugares.buscar(query)) {
            predicciones.add(new AutocompletePrediction() {
                @Override
                public String getPlaceId() {
                    return (String) lugar.get("id");
                }

                @Override
                public CharSequence getFullText(CharacterStyle matchStyle) {
                    // matchStyle is unused, so no matched text gets styled as in Places.
                    return lugar.get("nombre") + ", " + lugar.get("direccion");
                }
            });
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(predicciones));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> lugares = new ArrayList<>();
        for (String id : placeIds) {
            final Map<String, Object> lugar = Lugares.porId(id);
            if (lugar != null) {
                lugares.add(new Place() {
                    @Override
                    public LatLng getLatLng() {
                        return new LatLng(Lugares.numero(lugar, "lat"), Lugares.numero(lugar, "lng"));
                    }
                });
            }
        }
        return new PendingResult<>(new PlaceBuffer(new Status(lugares.isEmpty() ? 9011 : 0), lugares));
    }
}
