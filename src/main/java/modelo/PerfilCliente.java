/*
 * A mutable bean that the database client fills through its implicit no-argument constructor and
 * the setters whose names match the stored keys. Its seven properties mirror RegistroCliente, so
 * one node reads back into it.
 */
package modelo;

/**
 * A passenger profile as read back from "clientes/<uid>", where RegistroCliente writes it. The
 * creation date comes back as the server time in milliseconds.
 */
public class PerfilCliente {
    /**
     * A missing key leaves a String property null and fechaDeCreacion at 0.
     */
    private String nombre;
    private String apellido;
    private String telefono;
    private String email;
    private String empresa;
    /**
     * A long because, by read time, the server has swapped the write side's timestamp placeholder
     * for a millisecond count.
     */
    private long fechaDeCreacion;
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

    public long getFechaDeCreacion() {
        return fechaDeCreacion;
    }

    public void setFechaDeCreacion(long fechaDeCreacion) {
        this.fechaDeCreacion = fechaDeCreacion;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }
}
