/*
 * Plain holder for one driver's offer, filled through the implicit no-argument constructor and the
 * setter pairs; the stored child keys, such as servicio_key, carry these exact field names.
 */
package modelo;

/**
 * A request offered to one driver, as read from "servPersonal/<empresa>/<driver>/<request key>".
 */
public class ServicioPersonalizado {
    /**
     * Key of the offered request under solicitudes; the tests find it equal to the key the
     * passenger's request got.
     */
    private String servicio_key;
    private String empresa;
    /**
     * Stays 0, like lat and lng, when its setter never runs.
     */
    private long fecha;
    private double lat;
    private double lng;

    public String getServicio_key() {
        return servicio_key;
    }

    public void setServicio_key(String servicio_key) {
        this.servicio_key = servicio_key;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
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
}
