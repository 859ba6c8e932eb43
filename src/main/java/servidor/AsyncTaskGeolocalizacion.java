/*
 * Reverse-geocodes one map coordinate through the Google Geocoding API and writes the address into
 * whichever views were set. setLatLng must be called before execute. setTxtView, setEditText,
 * setAutoCompleteTextView and setHomePrincipalCliente supply optional targets, and each use of
 * them is null-checked or wrapped in a try. servidor runs on the background thread and parses the
 * first result's address components. It can record a sector name on the home screen, then posts
 * the first component's long_name to each view. The home screen's pickup progress dialog is
 * dismissed after the text is placed, or in the finally block when no address was read.
 */
package servidor;

import android.os.AsyncTask;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pelnevex.apolo_taxi.HomePrincipalCliente;

import control.Parametros;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

//AsyncTask asincrono cuando se utiliza mapa dentro de un fragment dentro de un Activity
//con el fin de obtener la direccion(autocompletetext) detras de la coordenada de pantalla

public class AsyncTaskGeolocalizacion extends AsyncTask<Void, Void, Void>{
	
	/**
	 * servidor appends the coordinates and the sensor flag to this field, so after a run it holds
	 * the full request URL.
	 */
	private String url=Parametros.getUrlGoogle() + "/maps/api/geocode/json?latlng=";
	private TextView txtView;
	private EditText editText;
	private HttpURLConnection con;
	private URL obj;
	private OutputStream os;
	private int responseCode;
	private BufferedReader in;
	private String inputLine;
	private StringBuffer response;
	private JSONObject jsonReslt;
	private JSONArray arreglo;
	private JSONArray arregloDetalle;
	private JSONObject street;
	private JSONObject name;
	private AutoCompleteTextView autoCompleteTextView;
	private LatLng latLng;
	/**
	 * When true, servidor also scans the address components for a region or city name and passes
	 * it to the home screen.
	 */
	private boolean booleanSector;
	
	private HomePrincipalCliente homePrincipalCliente;
	private JSONObject jsonTemp;

	
	public AsyncTaskGeolocalizacion(boolean bSector){
		this.booleanSector=bSector;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		servidor();
		
		return null;
	}
	
	/**
	 * Does the whole lookup. A failure before the first component is read, such as an unset latLng
	 * or a missing JSON key, ends in the empty catch with name still null, so the finally block
	 * closes the dialog.
	 */
	private void servidor(){
		try{
			// Example: a LatLng of (-12.05, -77.04) makes the query end in
			// latlng=-12.05,-77.04&sensor=false.
			url=url+latLng.latitude+","+latLng.longitude+"&sensor=false";
			obj=new URL(url);
			con=(HttpURLConnection)obj.openConnection();
			con.setRequestMethod("GET");
			responseCode=con.getResponseCode();
			
			if(responseCode==HttpURLConnection.HTTP_OK){
				in=new BufferedReader(new InputStreamReader(con.getInputStream()));
				response = new StringBuffer();
				
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				
				jsonReslt=new JSONObject(response.toString());
				// getJSONArray and getJSONObject(0) throw when results is missing or empty, which
				// skips every view update below.
				arreglo=jsonReslt.getJSONArray("results");
				street=arreglo.getJSONObject(0);
				

				arregloDetalle=street.getJSONArray("address_components");
				name=arregloDetalle.getJSONObject(0);
				
				if(booleanSector){
					// Each component whose first type is administrative_area_level_1 or locality
					// overwrites the sector, so the last match in array order wins: with [locality
					// A, administrative_area_level_1 B] the sector ends as B. A component that
					// lacks types is skipped by the inner catch, and the scan goes on.
					for(int i=0;i<arregloDetalle.length();i++){
						try{
						jsonTemp=arregloDetalle.getJSONObject(i);
						if(jsonTemp.getJSONArray("types").get(0).toString().equals("administrative_area_level_1")){
							homePrincipalCliente.setTxtSectorTemp(jsonTemp.getString("long_name"));
						}
						if(jsonTemp.getJSONArray("types").get(0).toString().equals("locality")){
							homePrincipalCliente.setTxtSectorTemp(jsonTemp.getString("long_name"));
						}							
						}catch(Exception e){}
					}
				}

				
				
				// The label is set on its own thread first, and only then is the pickup dialog
				// dismissed on the activity's thread, so the dialog stays up until the address is
				// shown.
				if(txtView!=null){
					txtView.post(new Runnable() {

						@Override
						public void run() {
							
							try {
								txtView.setText(name.getString("long_name"));
								homePrincipalCliente.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										try{
											HomePrincipalCliente.getFragmentMapaCliente().getPdRecoger().dismiss();
										}catch(Exception e){}
									}
								});
								
							} catch (Exception e) {
								
							}
							
						}
					});
				}
				
				if(editText!=null){
					// Unlike the label path, this path dismisses the dialog whether or not setting
					// the text succeeds; the early return keeps the success-path dismissal from
					// running as well.
					editText.post(new Runnable() {
						
						@Override
						public void run() {
							try{
							editText.setText(name.getString("long_name"));
							}catch(Exception e){
								try{
									homePrincipalCliente.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											try{
												HomePrincipalCliente.getFragmentMapaCliente().getPdRecoger().dismiss();
											}catch(Exception e){}
										}
									});
								}catch(Exception de){}
								return;
							}
							try{
								homePrincipalCliente.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										try{
											HomePrincipalCliente.getFragmentMapaCliente().getPdRecoger().dismiss();
										}catch(Exception e){}
									}
								});
							}catch(Exception e){}
						}
					});
				}

			}
			
			// This block sits outside the status check, so it is posted after any reply that
			// raises no exception; if name is still null, the runnable's catch leaves the field as
			// it is.
			if(autoCompleteTextView!=null){
				autoCompleteTextView.post(new Runnable() {
				
					@Override
					public void run() {
						try{
							autoCompleteTextView.setText(name.getString("long_name"));
						}catch(Exception e){}
					}
				});
			}
			
			

		}catch(Exception e){
			
		}finally{
			// With no address (an error status, no results or a failed lookup) the pickup dialog
			// is closed here, so the request goes on with the field as it is.
			if(name==null && homePrincipalCliente!=null){
				homePrincipalCliente.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try{
							HomePrincipalCliente.getFragmentMapaCliente().getPdRecoger().dismiss();
						}catch(Exception e){}
					}
				});
			}
		}
	}
	
	@Override
    protected void onCancelled() {
		 if (this.getStatus() != AsyncTask.Status.FINISHED) {
		            this.cancel(true);
		       
		 }
	}
	
	public void setTxtView(TextView txtView){
		this.txtView=txtView;
	}
	
	public void setLatLng(LatLng latLng){
		this.latLng=latLng;
	}
	
	public void setEditText(EditText editText){
		this.editText=editText;
	}
	
	public void setHomePrincipalCliente(HomePrincipalCliente homePrincipalCliente){
		this.homePrincipalCliente=homePrincipalCliente;
	}

	public void setAutoCompleteTextView(AutoCompleteTextView autoCompleteTextView) {
		this.autoCompleteTextView=autoCompleteTextView;

	}
	

}
