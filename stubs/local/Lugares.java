// Part of the stand-ins (stubs/): the small place list (lugares.json) that the Places stand-in
// searches and the local web server geocodes against.
package local;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Lugares {
    private static List<Map<String, Object>> lista;

    public static synchronized List<Map<String, Object>> todos() {
        if (lista == null) {
            try (InputStream datos = Lugares.class.getResourceAsStream("/lugares.json")) {
                lista = new ObjectMapper().readValue(datos, List.class);
            } catch (Exception e) {
                throw new IllegalStateException("lugares.json", e);
            }
        }
        return lista;
    }

    /** The places whose name or address holds the text, ignoring case and accents. */
    public static List<Map<String, Object>> buscar(String texto) {
        List<Map<String, Object>> encontrados = new ArrayList<>();
        String buscado = llano(texto.trim());
        for (Map<String, Object> lugar : todos()) {
            if (llano(lugar.get("nombre") + " " + lugar.get("direccion")).contains(buscado)) {
                encontrados.add(lugar);
            }
        }
        return encontrados;
    }

    private static String llano(String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    public static Map<String, Object> porId(String id) {
        for (Map<String, Object> lugar : todos()) {
            if (lugar.get("id").equals(id)) {
                return lugar;
            }
        }
        return null;
    }

    /** The place nearest to the point, by great-circle distance. */
    public static Map<String, Object> cercano(double lat, double lng) {
        Map<String, Object> mejor = null;
        double menor = Double.MAX_VALUE;
        for (Map<String, Object> lugar : todos()) {
            double metros = metros(lat, lng, numero(lugar, "lat"), numero(lugar, "lng"));
            if (metros < menor) {
                menor = metros;
                mejor = lugar;
            }
        }
        return mejor;
    }

    public static double numero(Map<String, Object> lugar, String campo) {
        return ((Number) lugar.get(campo)).doubleValue();
    }

    /** Great-circle (haversine) distance in meters. */
    public static double metros(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
