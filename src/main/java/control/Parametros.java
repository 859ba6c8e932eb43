package control;

/**
 * Static values shared by every caller; setKm changes km for everyone. The company URL and the
 * Google web services' base URL are read from the system properties apolo.url and
 * apolo.urlGoogle when they are set.
 */
public class Parametros {
    private static double km = 3;
    private static String url = "http://servidor.example/apolo_horiental";
    private static String urlGoogle = "https://maps.googleapis.com";

    public static void setKm(double valor) {
        km = valor;
    }

    public static double getKm() {
        return km;
    }

    public static String getUrl() {
        return System.getProperty("apolo.url", url);
    }

    public static String getUrlGoogle() {
        return System.getProperty("apolo.urlGoogle", urlGoogle);
    }
}
