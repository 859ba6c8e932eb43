// Stand-in for the Google Places API (a server, not to be had here): it answers from the small place list of stubs/lugares.json.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceBuffer implements Result {
    private final Status status;
    private final List<Place> lugares;

    PlaceBuffer(Status status, List<Place> lugares) {
        this.status = status;
        this.lugares = lugares;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public Place get(int position) {
        return lugares.get(position);
    }

    public void release() {
    }
}
