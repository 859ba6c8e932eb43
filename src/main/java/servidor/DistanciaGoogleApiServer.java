/*
 * Checks whether one point lies within the configured walking distance of another and updates the
 * taxi driver's service state from the answer. The constructor takes the Distancia that holds both
 * points. doInBackground asks the Google Distance Matrix API for the walking distance from the
 * Desde point to the Hasta point. It reads the first element's distance text and compares it with
 * Parametros.getKm(). Within range it calls FirebaseServicioTaxista.servicioDisponible(), and
 * beyond it FirebaseServicioTaxista.setPause(false); a reply other than 200, or any failure, calls
 * neither.
 */
package servidor;

import android.os.AsyncTask;
import android.util.Log;

import control.Parametros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import modelo.Distancia;

import org.json.JSONArray;
import org.json.JSONObject;

import servicio.FirebaseServicioTaxista;

public class DistanciaGoogleApiServer extends AsyncTask<Void,Void,Void>{
    private final String dir = Parametros.getUrlGoogle() + "/maps/api/distancematrix/json?";
    private final String keyApi ="YOUR_API_KEY";
    private String parametros;
    private URL obj;
    private HttpURLConnection con;
    private OutputStream os;
    private int responseCode;
    private BufferedReader in;
    private String inputLine;
    private StringBuffer response;
	private JSONObject jsonObjectDistancia;
	private JSONArray jsonArrayRows;
	private JSONArray jsonArrayElementos;
	private JSONObject jsonObjectElementos;
	private JSONObject jsonObjectRespuesta;
	private JSONObject jsDistancia;
	private JSONObject jsDuracion;
	private FirebaseServicioTaxista servicio;
	private String kmString;
	private double kmDistancia;
	private double km;
	private Distancia distancia;
	
	public DistanciaGoogleApiServer(Distancia distancia,FirebaseServicioTaxista servicio){
		this.distancia=distancia;
		this.servicio=servicio;
	}

	@Override
	protected Void doInBackground(Void... params) {

		try{

			// The query uses mode=walking, so the distance compared is along a walking route, not
			// a straight line.
			this.parametros=dir+"&origins="+distancia.getLatDesde()+","+distancia.getLngDesde()+"&destinations="+distancia.getLatHasta()+","+distancia.getLngHasta()+"&mode=walking&key="+keyApi;
			
			obj=new URL(this.parametros);
            con=(HttpURLConnection)obj.openConnection();
            con.setRequestMethod("GET");

            responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
     
                jsonObjectDistancia=new JSONObject(response.toString());

            	jsonArrayRows=jsonObjectDistancia.getJSONArray("rows");
        		jsonObjectElementos=jsonArrayRows.getJSONObject(0);
        		jsonArrayElementos=jsonObjectElementos.getJSONArray("elements");
        		jsonObjectRespuesta=jsonArrayElementos.getJSONObject(0);
        		jsDuracion=jsonObjectRespuesta.getJSONObject("duration");
        		jsDistancia=jsonObjectRespuesta.getJSONObject("distance");
        		
        		kmString=jsDistancia.getString("text");
        		// The number is the text before the first space: "1.2 km" gives 1.2 and "850 m"
        		// gives 850. A text with no space makes indexOf return -1, so substring throws and
        		// the catch only logs it.
        		kmDistancia=Double.parseDouble(kmString.substring(0, kmString.indexOf(" ")));
        		Log.e("Distancia", kmString+" "+Parametros.getKm());
        		
        		// una distancia expresada en metros siempre queda dentro del rango
        		if(kmString.substring(kmString.indexOf(" "), kmString.length()).replace(" ", "").equals("m")){
            		Log.e("Distancia","Disponible");
        			FirebaseServicioTaxista.servicioDisponible();
        		}else{
        			// Example: with getKm() returning 2, "1.8 km" makes the service available and
        			// "2.4 km" calls setPause(false).
        			if(kmDistancia<=Parametros.getKm()){
                		Log.e("Distancia","Disponible >> ");
        				FirebaseServicioTaxista.servicioDisponible();
        			}else{
                		Log.e("Distancia","Disponible >> NOO");
                		FirebaseServicioTaxista.setPause(false);
        			}
        		}
            }
			
		}catch(Exception e){
    		// Appending "" means the text passed to Log is never null, even when the exception has
    		// no message.
    		Log.e("Distancia",e.getMessage()+"");
		}
    	// Cancelling here makes onCancelled run in place of onPostExecute once this method
    	// returns.
    	cancel(true);
    	return null;
	}


}
