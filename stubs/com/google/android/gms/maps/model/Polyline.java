// Stand-in for Google Maps (a renderer, not to be had here): a plain stand-in that keeps what the app puts on the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mapa;
    private final List<LatLng> points;
    private boolean visible = true;

    public Polyline(List<Polyline> mapa, PolylineOptions opciones) {
        this.mapa = mapa;
        points = new ArrayList<>(opciones.points);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void remove() {
        mapa.remove(this);
    }
}
