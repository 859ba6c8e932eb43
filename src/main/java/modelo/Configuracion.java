package modelo;

/**
 * The company settings read from "configuracion/<empresa>": the current app version and the radius
 * in km within which requests are offered.
 */
public class Configuracion {
    private String version;
    private double km;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public double getKm() {
        return km;
    }

    public void setKm(double km) {
        this.km = km;
    }
}
