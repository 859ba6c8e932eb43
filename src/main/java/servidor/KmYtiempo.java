/*
 * Fetches a route between the two points of a Distancia from the Google Directions API and shows
 * its distance, travel time and an estimated fare. setMain must supply the activity before the
 * task runs, because the results reach the views only through its runOnUiThread. setTxtKm,
 * setTxtTiempo and setTxtMontoEstimado supply optional targets, each null-checked. doInBackground
 * reads the first leg of the first route, takes the distance in metres and the duration text,
 * computes the fare, and posts all three values in one runnable. decodePoly turns an encoded
 * polyline string into LatLng points appended to listaLatLgn.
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

public class KmYtiempo extends AsyncTask<Void,Void,Void>{
    private final String dir = Parametros.getUrlGoogle() + "/maps/api/directions/json?";
    private final String keyApi ="YOUR_API_KEY";
    private String parametros;
    private URL obj;
    private HttpURLConnection con;
    
    private OutputStream os;
    private int responseCode;
    private BufferedReader in;
    private String inputLine;
    private StringBuffer response;
	private JSONObject jsonObjectServer;
	private JSONArray jsonArrayRoutes;
	private JSONObject jsonObjectRoute;
	private JSONArray jsonArrayLegs;
	private JSONObject jsonObjectLeg;
	private JSONObject jsonObjectOrigen;
	private JSONObject jsonObjectDestino;
	private JSONArray jsonArraySteps;
	private JSONObject jsonObjectStep;
	private JSONObject jsonObjectDistancia;
	private JSONObject jsonObjectDuracion;
	private JSONObject jsonPolyLine;
	
	private Activity main;
	private TextView txtKm;
	private TextView txtTiempo;
	private int kmInt;
	private String km="";
	private String tiempo="";
	private Distancia distancia;
	private FragmentMapaCliente fragmentMapaCliente;
	private GoogleMap mMap;
	private PolylineOptions polylineOptions;
	private LatLng position;
	private Polyline polyline;
	private double total=0;

	private int index=0;
	private int len;
	private int lat=0;
	private int lng=0;
	private int b;
	private int shift;
	private int result;
	private int dlat;
	private int dlng;
	private ArrayList poly;
	private ListaLatLgn listaLatLgn;
	
	private DecimalFormat df;
	
	private ArrayList<Ruta> rutas;
	
	private int txtIntKm=0;
	private String txtStringTiempo=null;
	
	private float calcularTarifa;
	private JSONObject objectTarifario;
	private float totalTemp;
	
	private TextView txtMontoEstimado;
	
	public KmYtiempo(Distancia distancia){
		this.distancia=distancia;
		this.km="";
		this.tiempo="";
		this.total=0;
		this.txtIntKm=0;
		this.txtStringTiempo=null;
		
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The route starts at the Desde point and ends at the Hasta point.
		this.parametros=dir+"origin="+this.distancia.getLatDesde()+","+this.distancia.getLngDesde()+"&destination="+this.distancia.getLatHasta()+","+this.distancia.getLngHasta()+"&sensor=false&units=metric&key="+keyApi;
		try{
			obj=new URL(this.parametros);
			con=(HttpURLConnection) obj.openConnection();
			con.setRequestMethod("GET");
			rutas=new ArrayList<Ruta>();

			
            responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

    			jsonObjectServer=new JSONObject(response.toString());
    			// Each getJSONArray or getJSONObject(0) call throws when the reply holds no route,
    			// for example when routes is empty, so the outer catch logs the error and no view
    			// changes.
    			jsonArrayRoutes=jsonObjectServer.getJSONArray("routes");
    			jsonObjectRoute=jsonArrayRoutes.getJSONObject(0);
    			jsonArrayLegs=jsonObjectRoute.getJSONArray("legs");
    			jsonObjectLeg=jsonArrayLegs.getJSONObject(0);
    			jsonObjectOrigen=jsonObjectLeg.getJSONObject("start_location");
    			jsonObjectDestino=jsonObjectLeg.getJSONObject("end_location");
    			jsonArraySteps=jsonObjectLeg.getJSONArray("steps");

    			jsonObjectDistancia=jsonObjectLeg.getJSONObject("distance");
    			jsonObjectDuracion=jsonObjectLeg.getJSONObject("duration");
    			jsonPolyLine=jsonObjectRoute.getJSONObject("overview_polyline");
    			
    			// value is the leg length in metres as an integer, while text is the API's
    			// formatted label; the metres drive both the shown kilometres and the fare.
    			kmInt=jsonObjectDistancia.getInt("value");
    			km=jsonObjectDistancia.getString("text");
    			tiempo=jsonObjectDuracion.getString("text");
    			df=new DecimalFormat("#.#");
    			
    			// tarifa estimada: 70 de base mas 15 por km recorrido
    			calcularTarifa=kmInt/1000f*15;
    			// Worked example: 4200 m gives 4.2 × 15 = 63, so total is 133; a route of zero
    			// length still costs 70.
    			total=70+calcularTarifa;
    			
    			main.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try{
							// The pattern #.# shows at most one decimal, so 4200 m becomes "4.2
							// Km" and 5000 m becomes "5 Km"; the fare is rounded to a whole
							// number, so 133.4 shows as "133".
							if(txtKm!=null){txtKm.setText(df.format((float)kmInt/1000)+" Km");}
							if(txtTiempo!=null){txtTiempo.setText(tiempo);}
							if(txtMontoEstimado!=null){txtMontoEstimado .setText(String.valueOf(Math.round(total)));}
						}catch(Exception e){
							Log.e("ErrorRuta",e.getMessage()+"");
						}
					}
				});

            }
			
		}catch(Exception e){
			Log.e("Respuesta", e.getMessage()+"");
		}
		
		
		return null;
	}
	
	/**
	 * Decodes an encoded polyline. Each value is a chain of characters, and every point is stored
	 * as a latitude delta followed by a longitude delta from the previous point.
	 */
	private void decodePoly(String encoded) {

	    // Decoding starts from the index, lat and lng fields, which are zero on a new instance.
	    poly = new ArrayList();
	    len = encoded.length();

	    while (index < len) {
	      shift = 0;
	      result = 0;
	      do {
	        // Subtracting 63 gives a 6-bit chunk: the low 5 bits are data, placed least
	        // significant first, and a set 0x20 bit means another chunk follows.
	        b = encoded.charAt(index++) - 63;
	        result |= (b & 0x1f) << shift;
	        shift += 5;
	      } while (b >= 0x20);

	      // The lowest bit holds the sign: an even result is halved, and an odd one is shifted and
	      // inverted. Example: 'A' (65) gives b = 2, result 2 and delta 1, while '@' (64) gives
	      // result 1 and delta ~0 = -1.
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

	      // The running totals are in units of 1e-5 degrees, so a lat of 3850000 becomes 38.5.
	      position = new LatLng(lat / 1E5, lng / 1E5);
	      listaLatLgn.getListado().add(position);
	    }
	}

	
	public void setmMap(GoogleMap mMap){
		this.mMap=mMap;
	}
	
	public void setPolylineOptions(PolylineOptions polylineOptions){
		this.polylineOptions=polylineOptions;
	}

	public void setPolyline(Polyline polyline) {
		this.polyline=polyline;
	}
	
	public void setMain(Activity main){
		this.main=main;
	}

	public void setTxtKm(TextView txtKm) {
		this.txtKm = txtKm;
	}

	public void setTxtTiempo(TextView txtTiempo) {
		this.txtTiempo = txtTiempo;
	}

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

	public void setTxtMontoEstimado(TextView txtMontoEstimado) {
		this.txtMontoEstimado=txtMontoEstimado;
	}

	
	

}
