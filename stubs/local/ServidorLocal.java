// Stand-in for Google's web services (directions, distance matrix, geocode) and the company's
// backend (api/recuperarClaveCtle.php), servers not to be had here: one small local HTTP server
// (the JDK's com.sun.net.httpserver) that computes each answer from the request: great-circle
// distances, a straight-line route as Google's encoded polyline, a duration at 30 km/h, the
// nearest place of lugares.json, and whether the email has an account in the Auth stand-in.
// Start it in-process with iniciar(), or alone with main().
package local;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ServidorLocal implements HttpHandler {
    private static final double METROS_POR_SEGUNDO = 30000 / 3600.0;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static HttpServer servidor;

    /** Starts the server once on 127.0.0.1 (port 0: any free one) and returns its base URL. */
    public static synchronized String iniciar(int puerto) throws Exception {
        if (servidor == null) {
            servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
            servidor.createContext("/", new ServidorLocal());
            servidor.start();
        }
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }

    @Override
    public void handle(HttpExchange intercambio) {
        try {
            String ruta = intercambio.getRequestURI().getPath();
            Map<String, String> parametros = parametros(intercambio.getRequestURI().getRawQuery());
            parametros.putAll(parametros(leer(intercambio.getRequestBody())));
            String respuesta;
            // No key parameter is checked, while Google's services answer REQUEST_DENIED without a
            // valid key.
            if (ruta.endsWith("/maps/api/directions/json")) {
                respuesta = direcciones(punto(parametros.get("origin")), punto(parametros.get("destination")));
            } else if (ruta.endsWith("/maps/api/distancematrix/json")) {
                respuesta = matriz(punto(parametros.get("origins")), punto(parametros.get("destinations")));
            } else if (ruta.endsWith("/maps/api/geocode/json")) {
                respuesta = geocodificar(punto(parametros.get("latlng")));
            } else if (ruta.endsWith("/api/recuperarClaveCtle.php")) {
                respuesta = recuperarClave(parametros.get("email"));
            } else {
                responder(intercambio, 404, "No encontrado");
                return;
            }
            responder(intercambio, 200, respuesta);
        } catch (Exception e) {
            // A missing or unreadable parameter gives HTTP 400 with the exception's text, where
            // Google answers 200 with a JSON status such as INVALID_REQUEST.
            responder(intercambio, 400, String.valueOf(e.getMessage()));
        }
    }

    private static String direcciones(double[] origen, double[] destino) {
        ObjectNode respuesta = JSON.createObjectNode().put("status", "OK");
        ObjectNode ruta = respuesta.putArray("routes").addObject();
        ObjectNode pierna = tramo(ruta.putArray("legs").addObject(), origen, destino);
        tramo(pierna.putArray("steps").addObject(), origen, destino);
        ruta.putObject("overview_polyline").put("points", codificar(origen) + codificarDesde(origen, destino));
        return respuesta.toString();
    }

    private static String matriz(double[] origen, double[] destino) {
        ObjectNode respuesta = JSON.createObjectNode().put("status", "OK");
        ObjectNode elemento = respuesta.putArray("rows").addObject().putArray("elements").addObject();
        tramo(elemento, origen, destino).put("status", "OK").remove(Arrays.asList("start_location", "end_location"));
        return respuesta.toString();
    }

    private static ObjectNode tramo(ObjectNode tramo, double[] origen, double[] destino) {
        double metros = Lugares.metros(origen[0], origen[1], destino[0], destino[1]);
        long segundos = Math.round(metros / METROS_POR_SEGUNDO);
        long minutos = Math.max(1, Math.round(segundos / 60.0));
        String texto = metros < 1000 ? Math.round(metros) + " m" : String.format(Locale.US, "%.1f km", metros / 1000);
        tramo.putObject("distance").put("text", texto).put("value", Math.round(metros));
        tramo.putObject("duration").put("text", minutos + (minutos == 1 ? " min" : " mins")).put("value", segundos);
        tramo.putObject("start_location").put("lat", origen[0]).put("lng", origen[1]);
        tramo.putObject("end_location").put("lat", destino[0]).put("lng", destino[1]);
        return tramo;
    }

    private static String geocodificar(double[] punto) {
        Map<String, Object> lugar = Lugares.cercano(punto[0], punto[1]);
        ObjectNode respuesta = JSON.createObjectNode().put("status", "OK");
        ObjectNode resultado = respuesta.putArray("results").addObject();
        ArrayNode componentes = resultado.putArray("address_components");
        componente(componentes, lugar.get("nombre"), "route");
        componente(componentes, lugar.get("provincia"), "administrative_area_level_1");
        componente(componentes, lugar.get("sector"), "locality");
        resultado.put("formatted_address", lugar.get("nombre") + ", " + lugar.get("direccion"));
        resultado.putObject("geometry").putObject("location")
                .put("lat", Lugares.numero(lugar, "lat")).put("lng", Lugares.numero(lugar, "lng"));
        return respuesta.toString();
    }

    private static void componente(ArrayNode componentes, Object nombre, String tipo) {
        ObjectNode componente = componentes.addObject().put("long_name", (String) nombre).put("short_name", (String) nombre);
        componente.putArray("types").add(tipo);
    }

    private static String recuperarClave(String email) {
        if (email == null || email.trim().isEmpty()) {
            return "Escriba su correo electrónico.";
        }
        boolean registrado = !FirebaseAuth.getInstance().fetchProvidersForEmail(email).getResult().getProviders().isEmpty();
        return registrado ? "Se ha enviado a " + email.trim() + " un correo con las instrucciones para recuperar su clave."
                : "El correo " + email.trim() + " no está registrado.";
    }

    /** Google's encoded polyline: the first point, then the difference to the second. */
    private static String codificar(double[] punto) {
        return valor(Math.round(punto[0] * 1e5)) + valor(Math.round(punto[1] * 1e5));
    }

    private static String codificarDesde(double[] desde, double[] hasta) {
        return valor(Math.round(hasta[0] * 1e5) - Math.round(desde[0] * 1e5))
                + valor(Math.round(hasta[1] * 1e5) - Math.round(desde[1] * 1e5));
    }

    private static String valor(long numero) {
        long v = numero < 0 ? ~(numero << 1) : numero << 1;
        StringBuilder texto = new StringBuilder();
        while (v >= 0x20) {
            texto.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        texto.append((char) (v + 63));
        return texto.toString();
    }

    /**
     * Only one "lat,lng" pair is read, while Google also takes addresses, and in the distance
     * matrix several points joined by |.
     */
    private static double[] punto(String texto) {
        String[] partes = texto.split(",");
        return new double[]{Double.parseDouble(partes[0].trim()), Double.parseDouble(partes[1].trim())};
    }

    private static Map<String, String> parametros(String texto) throws Exception {
        Map<String, String> parametros = new HashMap<>();
        if (texto != null) {
            for (String par : texto.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    parametros.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
                }
            }
        }
        return parametros;
    }

    private static String leer(InputStream entrada) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] bloque = new byte[4096];
        for (int n; (n = entrada.read(bloque)) > 0; ) {
            bytes.write(bloque, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static void responder(HttpExchange intercambio, int codigo, String texto) {
        try {
            byte[] cuerpo = texto.getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            intercambio.sendResponseHeaders(codigo, cuerpo.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(cuerpo);
            }
        } catch (Exception e) {
            intercambio.close();
        }
    }
}
