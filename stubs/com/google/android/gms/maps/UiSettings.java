// Stand-in for Google Maps (a renderer, not to be had here): a plain stand-in that keeps what the app puts on the map.
package com.google.android.gms.maps;

public final class UiSettings {

    /** Nothing is drawn, so there are no gestures to switch. */
    public void setAllGesturesEnabled(boolean enabled) {
    }
}
