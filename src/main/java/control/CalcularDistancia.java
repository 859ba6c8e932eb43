/*
 * Treats the Earth as a sphere and measures the arc between the from and to points. Two points one
 * degree of latitude apart on one meridian give a = sin²(0.0087266), and 6371 × 0.0174533 ≈ 111.19
 * km.
 */
package control;

import modelo.Distancia;

/**
 * Great-circle (haversine) distance between the two points of a Distancia, in kilometres.
 */
public class CalcularDistancia {
    private static final double RADIO_TIERRA_KM = 6371;

    public static double calcular(Distancia distancia) {
        double dLat = Math.toRadians(distancia.getLatHasta() - distancia.getLatDesde());
        double dLng = Math.toRadians(distancia.getLngHasta() - distancia.getLngDesde());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(distancia.getLatDesde())) * Math.cos(Math.toRadians(distancia.getLatHasta()))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return RADIO_TIERRA_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
