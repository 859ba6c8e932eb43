package control;

/**
 * Static values shared by every caller; setKm changes km for everyone.
 */
public class Parametros {
    private static double km = 3;
    private static String url = "http://servidor.example/apolo_horiental";

    public static void setKm(double valor) {
        km = valor;
    }

    public static double getKm() {
        return km;
    }

    public static String getUrl() {
        return url;
    }
}
