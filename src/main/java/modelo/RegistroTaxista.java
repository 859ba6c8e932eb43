/*
 * The read-side twin of RegistroTaxistaEnvia. The database client builds it with the implicit
 * no-argument constructor and fills each property through the setter whose name matches the stored
 * key. Its eighteen properties match the write side one for one and differ only in the type of
 * fechaDeCreacion, so renaming a property in one class without the other stops that key from
 * carrying over.
 */
package modelo;

/**
 * A driver profile as read back from "taxista", where RegistroTaxistaEnvia writes it. estado 1 is
 * an active driver, 0 one still to be activated by the administration.
 */
public class RegistroTaxista {
    /**
     * An ordinary stored property, read like any other child value of the driver's node.
     */
    private String id;
    /**
     * A missing numeric key leaves an int property such as unidad, anio or tipoDeVehiculo at 0.
     */
    private int unidad;
    /**
     * A missing string key leaves the field null, so code that reads nombre, urlFoto or any other
     * String here must allow for null.
     */
    private String nombre;
    private String apellido;
    private String telefono;
    private String email;
    private String clave;
    private String matricula;
    private String modelo;
    private String color;
    private int anio;
    private String vehiculo;
    /**
     * The write side stores the timestamp placeholder, and the server replaces it with its time in
     * milliseconds, a value far beyond the int limit of 2147483647, so a long is needed to hold
     * it.
     */
    private long fechaDeCreacion;
    private String empresa;
    private String urlFoto;
    private String urlCarro;
    /**
     * Only 1 and 0 have a stated meaning, and a missing key also leaves 0, which reads the same as
     * a driver still to be activated.
     */
    private int estado;
    private int tipoDeVehiculo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getUnidad() {
        return unidad;
    }

    public void setUnidad(int unidad) {
        this.unidad = unidad;
    }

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

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getAnio() {
        return anio;
    }

    public void setAnio(int anio) {
        this.anio = anio;
    }

    public String getVehiculo() {
        return vehiculo;
    }

    public void setVehiculo(String vehiculo) {
        this.vehiculo = vehiculo;
    }

    public long getFechaDeCreacion() {
        return fechaDeCreacion;
    }

    public void setFechaDeCreacion(long fechaDeCreacion) {
        this.fechaDeCreacion = fechaDeCreacion;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getUrlFoto() {
        return urlFoto;
    }

    public void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

    public String getUrlCarro() {
        return urlCarro;
    }

    public void setUrlCarro(String urlCarro) {
        this.urlCarro = urlCarro;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public int getTipoDeVehiculo() {
        return tipoDeVehiculo;
    }

    public void setTipoDeVehiculo(int tipoDeVehiculo) {
        this.tipoDeVehiculo = tipoDeVehiculo;
    }
}
