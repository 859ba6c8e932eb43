package modelo;

/**
 * A driver's answer to a request as read back from "respuesta", where RespuestaSolicitudEnvia
 * writes it; fecha comes back as the server time in milliseconds.
 */
public class RespuestaSolicitud {
    private String id_solicitud;
    private String id_taxista;
    private int unidad;
    private long fecha;
    private int estado;
    private String uid;

    public String getId_solicitud() {
        return id_solicitud;
    }

    public void setId_solicitud(String id_solicitud) {
        this.id_solicitud = id_solicitud;
    }

    public String getId_taxista() {
        return id_taxista;
    }

    public void setId_taxista(String id_taxista) {
        this.id_taxista = id_taxista;
    }

    public int getUnidad() {
        return unidad;
    }

    public void setUnidad(int unidad) {
        this.unidad = unidad;
    }

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
