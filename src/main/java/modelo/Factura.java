/*
 * Carries ten mutable fields keyed by a request string, each with a plain getter and setter and no
 * validation or derived values.
 */
package modelo;

public class Factura {

    private String solicitud_key;
    /**
     * descuento, facturado and montoTotal are stored independently; no method here recomputes one
     * from the others.
     */
    private double descuento;
    private int estatus;
    private double facturado;
    /**
     * A raw long with no unit enforced; it is 0 until set, as are the other numeric fields, while
     * the strings start null.
     */
    private long fecha;
    private int metodo;
    private double montoTotal;
    private double km;
    /**
     * Free text, unlike the numeric km, so any arithmetic on it needs parsing first.
     */
    private String duracion;
    private int parada;

    public String getSolicitud_key() {
        return solicitud_key;
    }

    public void setSolicitud_key(String solicitud_key) {
        this.solicitud_key = solicitud_key;
    }

    public double getDescuento() {
        return descuento;
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public int getEstatus() {
        return estatus;
    }

    public void setEstatus(int estatus) {
        this.estatus = estatus;
    }

    public double getFacturado() {
        return facturado;
    }

    public void setFacturado(double facturado) {
        this.facturado = facturado;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public int getMetodo() {
        return metodo;
    }

    public void setMetodo(int metodo) {
        this.metodo = metodo;
    }

    public double getMontoTotal() {
        return montoTotal;
    }

    public void setMontoTotal(double montoTotal) {
        this.montoTotal = montoTotal;
    }

    public double getKm() {
        return km;
    }

    public void setKm(double km) {
        this.km = km;
    }

    public String getDuracion() {
        return duracion;
    }

    public void setDuracion(String duracion) {
        this.duracion = duracion;
    }

    public int getParada() {
        return parada;
    }

    public void setParada(int parada) {
        this.parada = parada;
    }
}
