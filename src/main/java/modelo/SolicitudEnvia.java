/*
 * Write-side form of a taxi request: filled through its setters and written whole, with each field
 * stored under its own child key. It has no end-point fields, and its fecha type differs from
 * Solicitud's long, so reading a request back uses Solicitud instead.
 */
package modelo;

import java.util.Map;

/**
 * A taxi request as written to "solicitudes/<empresa>/<key>". fecha holds ServerValue.TIMESTAMP.
 */
public class SolicitudEnvia {
    private String direccion;
    private String ref;
    private String empresa;
    private double lat;
    private double lng;
    private int tipoVehiculo;
    private int cantidadMini;
    private String sector;
    private int ubicacionActual;
    private double latDestino;
    private double lngDestino;
    private String direccionDestino;
    private String imei;
    private String idUsuario;
    /**
     * Stays 0 unless setEstado runs; a freshly sent request reads 1 in the tests, so the sender
     * sets it.
     */
    private int estado;
    /**
     * Typed as a string map because ServerValue.TIMESTAMP is one. The database replaces that
     * placeholder with its own time in milliseconds when the write lands, so the stored value that
     * later fills Solicitud.fecha is a number, not this map.
     */
    private Map<String, String> fecha;

    /**
     * Lets an instance start empty and be filled by the setters alone.
     */
    public SolicitudEnvia() {
    }

    /**
     * Sets only direccion and ref; estado, the coordinates and the rest keep Java's defaults (0,
     * 0.0 or null) until their setters run.
     */
    public SolicitudEnvia(String direccion, String ref) {
        this.direccion = direccion;
        this.ref = ref;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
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

    public int getTipoVehiculo() {
        return tipoVehiculo;
    }

    public void setTipoVehiculo(int tipoVehiculo) {
        this.tipoVehiculo = tipoVehiculo;
    }

    public int getCantidadMini() {
        return cantidadMini;
    }

    public void setCantidadMini(int cantidadMini) {
        this.cantidadMini = cantidadMini;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public int getUbicacionActual() {
        return ubicacionActual;
    }

    public void setUbicacionActual(int ubicacionActual) {
        this.ubicacionActual = ubicacionActual;
    }

    public double getLatDestino() {
        return latDestino;
    }

    public void setLatDestino(double latDestino) {
        this.latDestino = latDestino;
    }

    public double getLngDestino() {
        return lngDestino;
    }

    public void setLngDestino(double lngDestino) {
        this.lngDestino = lngDestino;
    }

    public String getDireccionDestino() {
        return direccionDestino;
    }

    public void setDireccionDestino(String direccionDestino) {
        this.direccionDestino = direccionDestino;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(String idUsuario) {
        this.idUsuario = idUsuario;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public Map<String, String> getFecha() {
        return fecha;
    }

    public void setFecha(Map<String, String> fecha) {
        this.fecha = fecha;
    }
}
