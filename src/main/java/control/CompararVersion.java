package control;

/**
 * Compares two versions such as "1.2.10" part by part as numbers; a missing part counts as 0.
 * Returns -1 when actual is older than remota, 0 when they are equal and 1 when it is newer.
 */
public class CompararVersion {

    public static int version(String actual, String remota) {
        String[] partesActual = actual.trim().split("\\.");
        String[] partesRemota = remota.trim().split("\\.");
        for (int i = 0; i < Math.max(partesActual.length, partesRemota.length); i++) {
            int a = i < partesActual.length ? Integer.parseInt(partesActual[i]) : 0;
            int r = i < partesRemota.length ? Integer.parseInt(partesRemota[i]) : 0;
            if (a != r) {
                return a < r ? -1 : 1;
            }
        }
        return 0;
    }
}
