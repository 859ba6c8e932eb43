/*
 * Holds a reply to a request: request and taxista ids, a unit number, a fecha map, an estado code
 * and a uid, each with a plain getter and setter.
 */
package modelo;

import java.util.Map;

public class RespuestaSolicitudEnvia {
    private String id_solicitud;
    private String id_taxista;
    private int unidad;

    /**
     * A String-to-String map, not a timestamp; the setter keeps the given reference, so later
     * changes to that map show through getFecha.
     */
    private Map<String, String> fecha;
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

    public Map<String, String> getFecha() {
        return fecha;
    }

    public void setFecha(Map<String, String> fecha) {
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
