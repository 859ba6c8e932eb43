package modelo;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * The points of a route, as decoded from Google's polyline; the route tasks add to the list that
 * getListado returns.
 */
public class ListaLatLgn {
    private ArrayList<LatLng> listado;

    public ListaLatLgn(ArrayList<LatLng> listado) {
        this.listado = listado;
    }

    public ArrayList<LatLng> getListado() {
        return listado;
    }
}
