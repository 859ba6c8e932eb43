// Stand-in for Google Maps (a renderer, not to be had here): a plain stand-in that keeps what the app puts on the map.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
