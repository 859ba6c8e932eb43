// Stand-in for the Google Places API (a server, not to be had here): it answers from the small place list of stubs/lugares.json.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    LatLng getLatLng();
}
