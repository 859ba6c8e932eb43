/*
 * Fetches a route between the two points of a Distancia from the Google Directions service in the
 * background, then draws it on a GoogleMap and shows its distance and time. Before execute, the
 * caller must set the map and the Activity, and may set TextViews and a Polyline already on the
 * map. doInBackground builds the request, parses the first route's first leg into Ruta entries and
 * decodes the overview polyline into listaLatLgn. It then posts a Runnable through runOnUiThread
 * that swaps the old polyline for the new one and fills the views. Request errors are logged under
 * "Respuesta" and drawing errors under "ErrorRuta".
 */
package servidor;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelnevex.apolo_taxi.FragmentMapaCliente;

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

public class MarcarPuntosDinamico extends AsyncTask<Void, Void, Void> {
    private Distancia distancia;
    private URL obj;
    private HttpURLConnection con;
    /**
     * The base comes from Parametros, and keyApi is appended as the key query parameter of each
     * request.
     */
    private final String dir = Parametros.getUrlGoogle() + "/maps/api/directions/json?", keyApi = "YOUR_GOOGLE_MAPS_API_KEY";
    private String parametros;
    private BufferedReader in;
    private String inputLine;
    private StringBuffer response;
    private JSONObject jsonObjectServer,jsonObjectRoute,jsonObjectLeg,jsonObjectOrigen,jsonObjectDestino,jsonObjectStep,jsonObjectDistancia,jsonObjectDuracion,jsonPolyLine,respuesta,objectTarifario;
    private JSONArray jsonArrayRoutes,jsonArrayLegs,jsonArraySteps;
    private int responseCode,km;
    private float totalTemp;
    private double total;
    private String tiempo;
    private ArrayList<Ruta> rutas;
    private OutputStream os;
    private DecimalFormat df;
    private TextView txtKm,txtTiempo;
    /**
     * kmInt and km both receive the same distance in metres, and kmInt feeds the label while km
     * feeds txtIntKm.
     */
    private int txtIntKm,kmInt;
    private String txtStringTiempo;
    private FragmentMapaCliente fragmentMapaCliente;
    private GoogleMap mMap;
    private PolylineOptions polylineOptions;
    private Polyline polyline;
    private ListaLatLgn listaLatLgn;
    private Activity main;
    // Estado del decodificador de polilineas
    private ArrayList poly;
    /**
     * The decoder's cursor and running coordinates start at zero and are never reset, which suits
     * the single run an AsyncTask allows.
     */
    private int index = 0, len;
    private int lat = 0, lng = 0;
    private int b, shift, result;
    private int dlat, dlng;
    private LatLng position;

    /**
     * txtIntKm starts at 0 and txtStringTiempo at null, and the Runnable's conditions depend on
     * these starting values.
     */
    public MarcarPuntosDinamico(Distancia distancia) {
        this.distancia = distancia;
        this.km = 0;
        this.tiempo = "";
        this.total = 0;
        this.txtIntKm = 0;
        this.txtStringTiempo = null;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Coordinates are joined in default double form, and units=metric makes the distance and
        // duration texts metric.
        parametros = dir + "origin=" + distancia.getLatDesde() + "," + distancia.getLngDesde() + "&destination=" + distancia.getLatHasta() + "," + distancia.getLngHasta() + "&sensor=false&units=metric&key=" + keyApi;
        try {
            obj = new URL(parametros);
            con = (HttpURLConnection) obj.openConnection();
            con.setRequestMethod("GET");
            rutas = new ArrayList<>();
            // This call sends the request, and a non-200 status skips parsing and drawing without
            // any log entry.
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
                // Only the first route and its first leg are read, so an empty routes array
                // throws, and the outer catch handles it.
                jsonObjectRoute = jsonArrayRoutes.getJSONObject(0);
                jsonArrayLegs = jsonObjectRoute.getJSONArray("legs");
                jsonObjectLeg = jsonArrayLegs.getJSONObject(0);
                jsonObjectOrigen = jsonObjectLeg.getJSONObject("start_location");
                jsonObjectDestino = jsonObjectLeg.getJSONObject("end_location");
                jsonArraySteps = jsonObjectLeg.getJSONArray("steps");
                jsonObjectDistancia = jsonObjectLeg.getJSONObject("distance");
                jsonObjectDuracion = jsonObjectLeg.getJSONObject("duration");
                jsonPolyLine = jsonObjectRoute.getJSONObject("overview_polyline");
                kmInt = jsonObjectDistancia.getInt("value");
                km = jsonObjectDistancia.getInt("value");
                tiempo = jsonObjectDuracion.getString("text");
                // The first Ruta summarises the whole leg from the requested endpoints, and the
                // loop adds one entry per step with the step's own coordinates.
                rutas.add(new Ruta(jsonObjectDistancia.getString("text"), jsonObjectDuracion.getString("text"), new double[]{distancia.getLatDesde(), distancia.getLngDesde()}, new double[]{distancia.getLatHasta(), distancia.getLngHasta()}));
                // The list must exist before decodePoly appends to it, and the Runnable later
                // reads it to build the polyline.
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
                //------------para ejecutar en main-----------------------------
                main.runOnUiThread(new Runnable() {
                    // Map and view changes must run on the UI thread. This Runnable reads
                    // listaLatLgn, kmInt and tiempo after doInBackground has filled them, and the
                    // task does not wait for it to finish.
                    @Override
                    public void run() {
                        try {
                            // Removing the polyline passed through setPolyline keeps only the
                            // newest route on the map.
                            if (polyline != null)
                                polyline.remove();
                            polylineOptions = new PolylineOptions();
                            polylineOptions.addAll(listaLatLgn.getListado());
                            polylineOptions.width(10);
                            polylineOptions.color(Color.rgb(144, 195, 212));
                            // Geodesic true draws each segment along a great circle rather than a
                            // straight screen line.
                            polylineOptions.geodesic(true);
                            polyline = mMap.addPolyline(polylineOptions);
                            df = new DecimalFormat("#.#");
                            if (txtKm != null)
                                txtKm.setText(df.format(kmInt / 1000f) + " Km");
                            if (txtTiempo != null)
                                txtTiempo.setText(tiempo);
                            // txtIntKm receives the metre distance only if a setter already gave
                            // it a non-zero value, and txtStringTiempo receives the time only if
                            // it was already non-null.
                            if (txtIntKm != 0)
                                txtIntKm = km;
                            if (txtStringTiempo != null)
                                txtStringTiempo = tiempo;
                        } catch (Exception e) {
                            // The outer try has already finished when this runs, so errors in
                            // drawing need their own catch.
                            Log.e("ErrorRuta", "" + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Exceptions from the connection, JSON parsing, decoding or posting to a null Activity
            // end here.
            Log.e("Respuesta", "" + e.getMessage());
        }

        return null;
    }

    /**
     * Turns the encoded polyline into LatLng points in listaLatLgn, decoding a latitude delta and
     * then a longitude delta for each point.
     */
    private void decodePoly(String encoded) {
        poly = new ArrayList();
        len = encoded.length();
        while (index < len) {
            // Step 1.
            shift = 0;
            result = 0;
            do {
                // Subtracting 63 yields a 6-bit chunk whose low five bits are data, lowest first.
                // Bit 0x20 flags another chunk, so chunks 0x21 then 0x01 give 33.
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // An odd result is negative, so 3 becomes -2 and 4 becomes 2, and the delta is added
            // to the previous latitude.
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

            // Values are scaled by 100000, so 3850000 becomes 38.5 degrees.
            position = new LatLng(lat / 1E5, lng / 1E5);
            listaLatLgn.getListado().add(position);
        }
    }

    /**
     * This is required, because the Runnable calls addPolyline on this map.
     */
    public void setmMap(GoogleMap mMap) {
        this.mMap = mMap;
    }

    /**
     * The Runnable replaces this with fresh options, so a value set here is not used for drawing.
     */
    public void setPolylineOptions(PolylineOptions polylineOptions) {
        this.polylineOptions = polylineOptions;
    }

    /**
     * A polyline set here is removed from the map when the new route is drawn.
     */
    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }

    /**
     * This is required, because the UI work is posted through this Activity.
     */
    public void setMain(Activity main) {
        this.main = main;
    }

    /**
     * This is optional, and when it is null the distance label is skipped.
     */
    public void setTxtKm(TextView txtKm) {
        this.txtKm = txtKm;
    }

    public void setTxtTiempo(TextView txtTiempo) {
        this.txtTiempo = txtTiempo;
    }

    /**
     * Holds the metre distance only after the Runnable has run with a non-zero starting value, and
     * otherwise holds what was set or 0.
     */
    public int getTxtIntKm() {
        return txtIntKm;
    }

    public void setTxtIntKm(int txtIntKm) {
        this.txtIntKm = txtIntKm;
    }

    /**
     * Holds the duration text only after the Runnable has run with a non-null starting value, and
     * otherwise holds what was set or null.
     */
    public String getTxtStringTiempo() {
        return txtStringTiempo;
    }

    public void setTxtStringTiempo(String txtStringTiempo) {
        this.txtStringTiempo = txtStringTiempo;
    }
}
