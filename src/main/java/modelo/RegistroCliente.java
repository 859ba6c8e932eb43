/*
 * A mutable bean that the database client serialises through its getters, each becoming a child
 * key of the same name. A rename here must also be made in PerfilCliente, or that key stops
 * reading back.
 */
package modelo;

import java.util.Map;

/**
 * A passenger profile as written to "clientes/<uid>". fechaDeCreacion holds ServerValue.TIMESTAMP,
 * which the server replaces with its time.
 */
public class RegistroCliente {
    private String nombre;
    private String apellido;
    private String telefono;
    private String email;
    /**
     * An ordinary property of the profile, not part of the node path, which uses only the uid.
     */
    private String empresa;
    /**
     * Declared as a map so it can carry the placeholder; PerfilCliente reads the same key as a
     * long once the server has filled it in.
     */
    private Map<String, String> fechaDeCreacion;
    private String clave;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public void setApellido(String apellido) {
        this.apellido = apellido;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public Map<String, String> getFechaDeCreacion() {
        return fechaDeCreacion;
    }

    public void setFechaDeCreacion(Map<String, String> fechaDeCreacion) {
        this.fechaDeCreacion = fechaDeCreacion;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }
}
