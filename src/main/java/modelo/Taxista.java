package modelo;

/**
 * The driver of an accepted request as the passenger's side holds it: the profile and the last
 * known position.
 */
public class Taxista {
    private RegistroTaxista registroTaxista;
    private double lat;
    private double lng;
    private int estadoPosicion;

    public RegistroTaxista getRegistroTaxista() {
        return registroTaxista;
    }

    public void setRegistroTaxista(RegistroTaxista registroTaxista) {
        this.registroTaxista = registroTaxista;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setEstadoPosicion(int estadoPosicion) {
        this.estadoPosicion = estadoPosicion;
    }
}
