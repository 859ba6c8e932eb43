/*
 * Holds one fare entry as mutable fields with plain getters and setters: base and standar values,
 * a vehicle type, a kilometre band, a rango, from and to coordinates and a parada value.
 */
package modelo;

public class MontoTarifario {
    /**
     * Unset doubles stay 0, so a fresh instance has base, standar and both band limits at 0.
     */
    private double base;
    private double standar;
    private int tipoDeVehiculo;
    /**
     * Kilometres to one decimal, as the trip's km is compared with them. Nothing enforces
     * kmDesde <= kmHasta.
     */
    private double kmDesde;
    private double kmHasta;
    private int rango;
    /**
     * These four match Distancia's fields one for one, so a Distancia's points can be copied
     * across with the setters.
     */
    private double latDesde;
    private double lngDesde;
    private double latHasta;
    private double lngHasta;
    private int parada;

    public double getBase() {
        return base;
    }

    public void setBase(double base) {
        this.base = base;
    }

    public double getStandar() {
        return standar;
    }

    public void setStandar(double standar) {
        this.standar = standar;
    }

    public int getTipoDeVehiculo() {
        return tipoDeVehiculo;
    }

    public void setTipoDeVehiculo(int tipoDeVehiculo) {
        this.tipoDeVehiculo = tipoDeVehiculo;
    }

    public double getKmDesde() {
        return kmDesde;
    }

    public void setKmDesde(double kmDesde) {
        this.kmDesde = kmDesde;
    }

    public double getKmHasta() {
        return kmHasta;
    }

    public void setKmHasta(double kmHasta) {
        this.kmHasta = kmHasta;
    }

    public int getRango() {
        return rango;
    }

    public void setRango(int rango) {
        this.rango = rango;
    }

    public double getLatDesde() {
        return latDesde;
    }

    public void setLatDesde(double latDesde) {
        this.latDesde = latDesde;
    }

    public double getLngDesde() {
        return lngDesde;
    }

    public void setLngDesde(double lngDesde) {
        this.lngDesde = lngDesde;
    }

    public double getLatHasta() {
        return latHasta;
    }

    public void setLatHasta(double latHasta) {
        this.latHasta = latHasta;
    }

    public double getLngHasta() {
        return lngHasta;
    }

    public void setLngHasta(double lngHasta) {
        this.lngHasta = lngHasta;
    }

    public int getParada() {
        return parada;
    }

    public void setParada(int parada) {
        this.parada = parada;
    }
}
