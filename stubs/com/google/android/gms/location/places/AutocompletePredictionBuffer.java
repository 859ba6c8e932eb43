// Stand-in for the Google Places API (a server, not to be had here): it answers from the small place list of stubs/lugares.json.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Result, Iterable<AutocompletePrediction> {
    private final List<AutocompletePrediction> predicciones;

    AutocompletePredictionBuffer(List<AutocompletePrediction> predicciones) {
        this.predicciones = predicciones;
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }

    @Override
    public Iterator<AutocompletePrediction> iterator() {
        return predicciones.iterator();
    }

    public void release() {
    }
}
