/*
 * Returns the whole minutes between two instants, ignoring whole days and leftover seconds.
 */
package control;

import java.util.Calendar;

public class CompararFecha {

    /**
     * Example: 90061 seconds apart drops one day and one second, giving 61; fecha1 earlier than
     * fecha2 gives 0.
     */
    public static int fechas(Calendar fecha1, Calendar fecha2) {
        int minutos = 0;
        int horas = 0;
        int segundos = (int) ((fecha1.getTime().getTime() - fecha2.getTime().getTime()) / 1000);
        if (segundos >= 86400) {
            int dias = segundos / 86400;
            segundos = segundos - (dias * 86400);
        }
        if (segundos > 3600) {
            horas = segundos / 3600;
            segundos = segundos - (horas * 3600);
        }
        if (segundos >= 60) {
            minutos = segundos / 60;
            segundos = segundos - (minutos * 60);
        }
        return horas * 60 + minutos;
    }
}
