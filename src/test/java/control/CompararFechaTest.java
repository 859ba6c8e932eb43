/*
 * Tests CompararFecha.fechas on Calendars made from epoch milliseconds, expecting minutes with the
 * later date first and 0 when the order is swapped.
 */
package control;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

public class CompararFechaTest {

    private static Calendar en(long milisegundos) {
        Calendar fecha = Calendar.getInstance();
        fecha.setTimeInMillis(milisegundos);
        return fecha;
    }

    @Test
    public void cuentaMinutosSinDiasNiSegundos() {
        // 90061000 ms is 1 d 1 h 1 min 1 s; 61 is 60 + 1 minutes.
        assertEquals(61, CompararFecha.fechas(en(90061000L), en(0)));
        assertEquals(0, CompararFecha.fechas(en(0), en(90061000L)));
        // A whole day is dropped, and a whole minute counts, also after whole hours.
        assertEquals(0, CompararFecha.fechas(en(86400000L), en(0)));
        assertEquals(1, CompararFecha.fechas(en(60000L), en(0)));
        assertEquals(61, CompararFecha.fechas(en(3660000L), en(0)));
    }
}
