package control;

/**
 * Whether the app is connected to the database, as the services last saw ".info/connected".
 */
public class EstadoConexion {
    private static boolean CONECTADO;

    public static void setCONECTADO(boolean conectado) {
        CONECTADO = conectado;
    }
}
