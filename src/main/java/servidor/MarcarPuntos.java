/*
 * Asks the Google Directions web service, on a background thread, for a route between the two
 * points in a Distancia. It turns the reply into one leg summary, one Ruta per step and a decoded
 * list of map points. The caller sets the home screen and fragment references before execute,
 * because doInBackground reads them. The task then reads the first route and its first leg, and
 * decodes the route's overview polyline into listaLatLgn. It passes the distance in kilometres and
 * the duration text to the static setters of HomePrincipalCliente, and hands the points to the
 * fragment for drawing. Failures are only logged.
 */
package servidor;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pelnevex.apolo_taxi.FragmentMapaCliente;
import com.pelnevex.apolo_taxi.HomePrincipalCliente;

import control.Parametros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

import modelo.Distancia;
import modelo.ListaLatLgn;
import modelo.Ruta;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarcarPuntos extends AsyncTask<Void, Void, Void> {
    private Distancia distancia;
    private URL obj;
    private HttpURLConnection con;
    /**
     * The request URL starts from the base that Parametros supplies, plus the Directions path, and
     * keyApi is appended as the key parameter.
     */
    private final String dir = Parametros.getUrlGoogle() + "/maps/api/directions/json?", keyApi = "YOUR_GOOGLE_MAPS_API_KEY";
    private String parametros;
    private BufferedReader in;
    private String inputLine;
    private StringBuffer response;
    private JSONObject jsonObjectServer,jsonObjectRoute,jsonObjectLeg,jsonObjectOrigen,jsonObjectDestino,jsonObjectStep,jsonObjectDistancia,jsonObjectDuracion,jsonPolyLine,respuesta,objectTarifario;
    private JSONArray jsonArrayRoutes,jsonArrayLegs,jsonArraySteps;
    /**
     * km holds the leg distance in metres, taken from distance.value, and is converted to
     * kilometres only when it is passed to the home screen.
     */
    private int responseCode,km;
    private float totalTemp;
    private double total;
    private String tiempo;
    private ArrayList<Ruta> rutas;
    private OutputStream os;
    private DecimalFormat df;
    private TextView txtKm,txtTiempo;
    private HomePrincipalCliente homePrincipalCliente;
    private FragmentMapaCliente fragmentMapaCliente;
    private ListaLatLgn listaLatLgn;
    private double kmToDoble;
    // Estado del decodificador de polilineas
    private ArrayList poly;
    /**
     * The decoder's cursor and running coordinates start at zero and are never reset, so each
     * instance decodes one polyline, which matches an AsyncTask running only once.
     */
    private int index = 0, len;
    private int lat = 0, lng = 0;
    private int b, shift, result;
    private int dlat, dlng;
    private LatLng position;

    /**
     * These defaults remain if the request fails or returns a non-200 status.
     */
    public MarcarPuntos(Distancia distancia) {
        this.distancia = distancia;
        this.km = 0;
        this.tiempo = "";
        this.total = 0;
        df = new DecimalFormat("#.#");
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Coordinates are joined in Java's default double form, as in origin=-12.05,-77.04, and
        // units=metric makes the distance text come back in kilometres.
        parametros = dir + "origin=" + distancia.getLatDesde() + "," + distancia.getLngDesde() + "&destination=" + distancia.getLatHasta() + "," + distancia.getLngHasta() + "&sensor=false&units=metric&key=" + keyApi;
        try {
            obj = new URL(parametros);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            rutas = new ArrayList<>();
            // getResponseCode sends the request, and any status other than 200 skips all parsing,
            // leaving listaLatLgn null and the home screen values untouched.
            responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                jsonObjectServer = new JSONObject(response.toString());
                jsonArrayRoutes = jsonObjectServer.getJSONArray("routes");
                // Only the first route and its first leg are used, so an empty routes array makes
                // getJSONObject throw, and the outer catch logs it.
                jsonObjectRoute = jsonArrayRoutes.getJSONObject(0);
                jsonArrayLegs = jsonObjectRoute.getJSONArray("legs");
                jsonObjectLeg = jsonArrayLegs.getJSONObject(0);
                jsonObjectOrigen = jsonObjectLeg.getJSONObject("start_location");
                jsonObjectDestino = jsonObjectLeg.getJSONObject("end_location");
                jsonArraySteps = jsonObjectLeg.getJSONArray("steps");
                jsonObjectDistancia = jsonObjectLeg.getJSONObject("distance");
                jsonObjectDuracion = jsonObjectLeg.getJSONObject("duration");
                jsonPolyLine = jsonObjectRoute.getJSONObject("overview_polyline");
                km = jsonObjectDistancia.getInt("value");
                tiempo = jsonObjectDuracion.getString("text");
                // The first Ruta covers the whole leg using the requested endpoints, while each
                // entry added in the loop uses a step's own start and end locations.
                rutas.add(new Ruta(jsonObjectDistancia.getString("text"), jsonObjectDuracion.getString("text"), new double[]{distancia.getLatDesde(), distancia.getLngDesde()}, new double[]{distancia.getLatHasta(), distancia.getLngHasta()}));
                // The list must exist before decodePoly runs, because the decoder appends each
                // point into it.
                listaLatLgn = new ListaLatLgn(new ArrayList<LatLng>());
                for (int i = 0; i < jsonArraySteps.length(); i++) {
                    jsonObjectStep = jsonArraySteps.getJSONObject(i);
                    jsonObjectOrigen = jsonObjectStep.getJSONObject("start_location");
                    jsonObjectDestino = jsonObjectStep.getJSONObject("end_location");
                    jsonObjectDistancia = jsonObjectStep.getJSONObject("distance");
                    jsonObjectDuracion = jsonObjectStep.getJSONObject("duration");
                    rutas.add(new Ruta(jsonObjectDistancia.getString("text"), jsonObjectDuracion.getString("text"), new double[]{jsonObjectOrigen.getDouble("lat"), jsonObjectOrigen.getDouble("lng")}, new double[]{jsonObjectDestino.getDouble("lat"), jsonObjectDestino.getDouble("lng")}));
                }
                //dibujar poly linea
                decodePoly(jsonPolyLine.getString("points"));
                //Se envia los km al home principal cliente
                try {
                    df = new DecimalFormat("#.#");
                    // Converts meters to km with one decimal: 12345 / 1000f = 12.345, formatted as
                    // "12.3", parsed back to 12.3. DecimalFormat follows the default locale, so the
                    // same format parses it back, with a decimal point or a decimal comma.
                    kmToDoble = df.parse(df.format(km / 1000f)).doubleValue();
                } catch (Exception e) {
                }
                // If the format or parse step threw, kmToDoble keeps its earlier value, which is
                // 0.0 on a fresh instance.
                HomePrincipalCliente.setKm(kmToDoble);
                HomePrincipalCliente.setTiempo(tiempo);
                //si existe dibuja puntos
                if (homePrincipalCliente != null) {
                    // Drawing happens only when a home screen reference was set, and the fragment
                    // receives the whole decoded point list at once.
                    fragmentMapaCliente.dibujarPuntos(listaLatLgn);
                }
            }
        } catch (Exception e) {
            // Any exception from the connection, JSON parsing or decoding lands here, and the
            // remaining steps of the try block are skipped.
            Log.e("Respuesta", "" + e.getMessage());
        }
        return null;
    }
    /**
     * Decodes the encoded polyline format into LatLng points in listaLatLgn, reading a latitude
     * and then a longitude varint per point, each as a delta from the previous point.
     */
    private void decodePoly(String encoded) {
        poly = new ArrayList();
        len = encoded.length();
        while (index < len) {
            // Step 1.
            shift = 0;
            result = 0;
            do {
                // Each character minus 63 gives a 6-bit chunk. The low five bits are data, lowest
                // chunk first, and bit 0x20 means another chunk follows, so chunks 0x21 then 0x01
                // give 1 | (1 << 5) = 33.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The lowest bit carries the sign, so 3 becomes ~1 = -2 and 4 becomes 2. The value is
            // a delta, so it is added to the running latitude.
            dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            // Step 2.
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Coordinates are integers scaled by 100000, so a running value of 3850000 becomes
            // 38.5.
            position = new LatLng(lat / 1E5, lng / 1E5);
            listaLatLgn.getListado().add(position);
        }
    }

    /**
     * This must be set before execute, because without it the decoded points are not drawn.
     */
    public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente) {
        this.homePrincipalCliente = homePrincipalCliente;
    }

    /**
     * This is needed whenever the home screen reference is set, since drawing calls this fragment.
     */
    public void setFragmentMapaCliente(FragmentMapaCliente fragmentMapaCliente) {
        this.fragmentMapaCliente = fragmentMapaCliente;
    }

    public void setTxtKm(TextView txtKm) {
        this.txtKm = txtKm;
    }

    public void setTxtTiempo(TextView txtTiempo) {
        this.txtTiempo = txtTiempo;
    }

}
