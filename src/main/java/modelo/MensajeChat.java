package modelo;

/**
 * One chat message: its key, tipo (1 passenger, 2 driver), text and server time, as written under
 * "mensajeria"; modo tells the local cache whether this device sent it (1) or received it.
 */
public class MensajeChat {
    private String id;
    private int tipo;
    private String mensaje;
    private long fecha;
    private int estado;
    private int modo;

    public MensajeChat() {
    }

    public MensajeChat(String id, int tipo, String mensaje, long fecha) {
        this.id = id;
        this.tipo = tipo;
        this.mensaje = mensaje;
        this.fecha = fecha;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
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

    public int getModo() {
        return modo;
    }

    public void setModo(int modo) {
        this.modo = modo;
    }
}
