package modelo;

/**
 * One leg or step of a route: its distance and duration texts and its two ends as {lat, lng}.
 */
public class Ruta {
    private String distancia;
    private String duracion;
    private double[] desde;
    private double[] hasta;

    public Ruta(String distancia, String duracion, double[] desde, double[] hasta) {
        this.distancia = distancia;
        this.duracion = duracion;
        this.desde = desde;
        this.hasta = hasta;
    }
}
