package modelo;

/**
 * A driver's last position as read from "ultimaPosicion/<empresa>/<id>", where the driver's
 * service writes it: vehicle type, estado 1 when available, and the server time of the fix.
 */
public class PosicionActual {
    private double lat;
    private double lng;
    private int tipo;
    private String nombre;
    private int estado;
    private long fecha;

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

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }
}
