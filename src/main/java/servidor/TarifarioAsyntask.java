/*
 * Fetches a driving route between two points from the Google Directions web service in the
 * background and hands its distance and duration to the driver's map fragment. doInBackground
 * builds the request URL from the Distancia coordinates and reads the whole JSON body. It then
 * takes the first route and that route's first leg, and calls tarifarioKMyDistancia with the leg's
 * distance in meters and its duration text. decodePoly turns an encoded polyline string into
 * LatLng points added to listaLatLgn, keeping its cursor and running coordinates in fields. The
 * setters only store map, activity and view references on the instance.
 */
package servidor;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelnevex.apolo_taxi.FragmentMapaCliente;
import com.pelnevex.apolo_taxi.HomePrincipalTaxista;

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

public class TarifarioAsyntask extends AsyncTask<Void, Void, Void> {

    /**
     * The Directions JSON endpoint, appended to the base URL that Parametros supplies; query
     * parameters follow the trailing '?'.
     */
    private final String dir = Parametros.getUrlGoogle() + "/maps/api/directions/json?";
    private final String keyApi = "YOUR_API_KEY";

    private String parametros;
    private Distancia distancia;
    private URL obj;
    private HttpURLConnection con;
    private BufferedReader in;

    private String inputLine;

    private JSONObject jsonObjectServer, jsonObjectRoute, respuesta;
    private JSONArray jsonArrayRoutes, jsonArrayLegs;

    // parametro para calular en la clase
    private ArrayList<Ruta> rutas;
    private StringBuffer response;
    private JSONObject jsonObjectLeg, jsonObjectOrigen, jsonObjectDestino,
            jsonObjectDistancia, jsonObjectDuracion, jsonPolyLine, objectTarifario, jsonObjectStep;
    private JSONArray jsonArraySteps;
    private String km;
    private int kmInt;
    private String duracion;
    // indices para el calulo de la polilinea
    private int index = 0, lat = 0, lng = 0;
    private ArrayList poly;
    private int shift, result, b, dlat, dlng, len;
    private LatLng position;

    private DecimalFormat df;
    private float totalTemp;

    private double calculo;
    private Polyline polyline;
    private PolylineOptions polylineOptions;
    private GoogleMap mMap;
    private Activity main;
    private double total;
    private TextView txtKm, txtMonto;
    private int txtIntKm;
    private String txtStringTiempo;
    private TextView txtMontoTotal, txtFacturado, txtTiempoRecorrido;
    private float calcularTarifa;
    private FragmentMapaCliente fragmentMapaCliente;
    private HomePrincipalTaxista homePrincipalTaxista;
    private int responseCode;
    private ListaLatLgn listaLatLgn;
    private OutputStream os;

    /**
     * Only the Distancia is required; km and kmInt start empty and zero, so a failed request
     * leaves them at these values.
     */
    public TarifarioAsyntask(Distancia distancia) {
        this.distancia = distancia;
        this.km = "";
        this.kmInt = 0;
        total = 0;
        txtIntKm = 0;
        txtStringTiempo = null;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // The route runs from the getLatDesde/getLngDesde point to the getLatHasta/getLngHasta
        // point; units=metric gives text such as "3.2 km".
        parametros = dir + "origin=" + distancia.getLatDesde() + "," + distancia.getLngDesde() +
                "&destination=" + distancia.getLatHasta() + "," + distancia.getLngHasta() +
                "&sensor=false&units=metric&key=" + keyApi;

        try {
            // Any exception from connecting, reading or parsing jumps to the outer catch, which
            // drops it, so the task then ends with no callback.
            obj = new URL(parametros);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");

            rutas = new ArrayList<>();

            responseCode = con.getResponseCode();

            // Any status other than 200 skips parsing entirely, leaving km, kmInt and duracion
            // unchanged.
            if (responseCode == HttpURLConnection.HTTP_OK) { // success

                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                response = new StringBuffer();

                // readLine strips line breaks, which JSON does not need, so the joined lines still
                // parse.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                jsonObjectServer = new JSONObject(response.toString());

                jsonArrayRoutes = jsonObjectServer.getJSONArray("routes");
                // Only the first route and first leg are used; an empty routes array, as the
                // service returns when no route exists, makes getJSONObject throw and ends the
                // task silently.
                jsonObjectRoute = jsonArrayRoutes.getJSONObject(0);
                jsonArrayLegs = jsonObjectRoute.getJSONArray("legs");
                jsonObjectLeg = jsonArrayLegs.getJSONObject(0);
                jsonObjectOrigen = jsonObjectLeg.getJSONObject("start_location");
                jsonObjectDestino = jsonObjectLeg.getJSONObject("end_location");
                jsonArraySteps = jsonObjectLeg.getJSONArray("steps");

                jsonObjectDistancia = jsonObjectLeg.getJSONObject("distance");
                jsonObjectDuracion = jsonObjectLeg.getJSONObject("duration");

                jsonPolyLine = jsonObjectRoute.getJSONObject("overview_polyline");
                km = jsonObjectDistancia.getString("text");
                // distance.value is the leg length in meters as an integer, e.g. 3200 alongside a
                // "3.2 km" text.
                kmInt = jsonObjectDistancia.getInt("value");
                duracion = jsonObjectDuracion.getString("text");

                try {
                    // Called from the background thread; this inner try logs a failure in the
                    // fragment call under TarifaERRorAServicio instead of letting the outer catch
                    // swallow it.
                    HomePrincipalTaxista.getFragmentMapaTaxista().tarifarioKMyDistancia(kmInt, duracion);

                } catch (Exception e) {
                    Log.e("TarifaERRorAServicio", "" + e.getMessage());
                }

            }
        } catch (Exception e) {
        }

        // Results leave only through the fragment call above, since the task returns nothing for
        // onPostExecute.
        return null;
    }

    // Decodes an encoded polyline and appends its points to listaLatLgn
    private void decodePoly(String encoded) {

        poly = new ArrayList();
        len = encoded.length();

        while (index < len) {
            shift = 0;
            result = 0;
            do {
                // Each character minus 63 gives a 6-bit group: the low 5 bits are data placed at
                // the current shift, and bit 0x20 set means another group follows, e.g. '@' gives
                // 1, a single final group holding 1.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit marks the sign: odd values become ~(result>>1), so 1 gives -1 and 3
            // gives -2, while an even 4 gives 2.
            dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;
            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Totals are in 1e-5 degrees, so a running lat of 3850000 becomes 38.5.
            position = new LatLng(lat / 1E5, lng / 1E5);

            listaLatLgn.getListado().add(position);

        }

    }

    /**
     * Stores the map reference; doInBackground does not read it.
     */
    public void setmMap(GoogleMap mMap) {
        this.mMap = mMap;
    }

    public void setPolylineOptions(PolylineOptions polylineOptions) {
        this.polylineOptions = polylineOptions;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    public void setMain(Activity main) {
        this.main = main;
    }

    public void setTxtKm(TextView txtKm) {
        this.txtKm = txtKm;
    }

    public void setTxtMonto(TextView txtMonto) {
        this.txtMonto = txtMonto;
    }

    /**
     * The task itself never writes this value; it returns 0 until setTxtIntKm is called.
     */
    public int getTxtIntKm() {
        return txtIntKm;
    }

    public void setTxtIntKm(int txtIntKm) {
        this.txtIntKm = txtIntKm;
    }

    public String getTxtStringTiempo() {
        return txtStringTiempo;
    }

    public void setTxtStringTiempo(String txtStringTiempo) {
        this.txtStringTiempo = txtStringTiempo;
    }

    public void setTxtMontoTotal(TextView txtMontoTotal) {
        this.txtMontoTotal = txtMontoTotal;
    }

    public void setTxtFacturado(TextView txtFacturado) {
        this.txtFacturado = txtFacturado;
    }

    public void setTxtTiempoRecorrido(TextView txtTiempoRecorrido) {
        this.txtTiempoRecorrido = txtTiempoRecorrido;
    }

    public void setHomePrincipalTaxista(HomePrincipalTaxista homePrincipalTaxista) {
        this.homePrincipalTaxista = homePrincipalTaxista;
    }
}
