/*
 * Holds the latitude and longitude of a start point and an end point as four mutable doubles; it
 * computes nothing.
 */
package modelo;

public class Distancia {
    private double latDesde;
    private double lngDesde;
    private double latHasta;
    private double lngHasta;

    /**
     * Arguments go start latitude, start longitude, end latitude, end longitude; all are double,
     * so swapped arguments still compile.
     */
    public Distancia(double latDesde, double lngDesde, double latHasta, double lngHasta) {
        this.latDesde = latDesde;
        this.lngDesde = lngDesde;
        this.latHasta = latHasta;
        this.lngHasta = lngHasta;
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
}
