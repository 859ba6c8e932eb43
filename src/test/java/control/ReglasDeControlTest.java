/*
 * Tests three control helpers: CompararVersion.version, which gives -1, 0 or 1;
 * CalcularDistancia.calcular on a Distancia of two coordinate pairs; and EncriptCode.MD5 as
 * lowercase hex.
 */
package control;

import static org.junit.Assert.assertEquals;

import modelo.Distancia;

import org.junit.Test;

public class ReglasDeControlTest {

    @Test
    public void compararVersionPorPartes() {
        assertEquals(-1, CompararVersion.version("1.0", "1.1"));
        // 1.10 is above 1.9, so parts compare as numbers, not as text.
        assertEquals(-1, CompararVersion.version("1.9", "1.10"));
        assertEquals(0, CompararVersion.version("2.1", "2.1"));
        assertEquals(1, CompararVersion.version("2.0.1", "2.0"));
        // Missing parts count as zero: 2 equals 2.0.0 yet is below 2.0.1.
        assertEquals(0, CompararVersion.version("2", "2.0.0"));
        assertEquals(-1, CompararVersion.version("2", "2.0.1"));
    }

    @Test
    public void calcularDistanciaEnKilometros() {
        // One degree of longitude on the equator is about 111.19 km.
        assertEquals(111.19, CalcularDistancia.calcular(new Distancia(0, 0, 0, 1)), 0.01);
        assertEquals(0, CalcularDistancia.calcular(new Distancia(18.47, -69.88, 18.47, -69.88)), 1e-9);
    }

    @Test
    public void md5EnHexadecimal() {
        assertEquals("e10adc3949ba59abbe56e057f20f883e", EncriptCode.MD5("123456"));
    }
}
