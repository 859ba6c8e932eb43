package modelo;

import java.util.Map;

/**
 * The driver's last position sent, kept by the driver's service to skip repeated fixes.
 * fecha holds ServerValue.TIMESTAMP.
 */
public class PosicionTaxistaEnvia {
    private String id;
    private int unidad;
    private Map<String, String> fecha;
    private double lat;
    private double lng;
    private String empresa;

    public void setId(String id) {
        this.id = id;
    }

    public void setUnidad(int unidad) {
        this.unidad = unidad;
    }

    public void setFecha(Map<String, String> fecha) {
        this.fecha = fecha;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }
}
