package com.pelnevex.apolo_taxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.List;
import java.util.Locale;
import modelo.Distancia;
import modelo.SolicitudEnvia;

import servicio.FirebaseServicioClte;

import servidor.AsyncTaskGeolocalizacion;
import servidor.MarcarPuntos;

/**
 * Client map screen: opens the request panel, cancels a pending request and places points A and B
 * with their address text.
 */
public class FragmentMapaCliente extends Fragment
{
	
	private HomePrincipalCliente homePrincipalCliente;
	private SolicitudEnvia       solicitudEnvia;
	private Animation            animation, animationSlide;
	private ImageView            imgViewUbicacion, imgViewPedir, imgViwMenu, imgViewEnEspera;
	private LinearLayout         lyout_demo, lyout_solicitud_clte, lyout_panel_solicitud;
	private RelativeLayout       lyout_enviando_solicitud, lyout_panel_clte;
	private Dialog               dialogViewXmlAlerta;
	private View                 viewXmlAlerta;
	private Button               btnAceptarAlerta, btnCancelarAlerta, btnCancelar, btnAceptar;
	private TextView             lblMensaje;
	
	/**
	 * tipo 1 asks the user to confirm cancelling a pending request; tipo 2 resets at once and
	 * reports a timeout. Any other value does nothing.
	 */
	public void cancelarEnvio(int tipo) {
		switch (tipo) {
			case 1:
				homePrincipalCliente.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only one alert exists at a time. A call made while one is open is
						// dropped, and the onDismiss listener sets the field back to null so the
						// next call can build a new one.
						if (dialogViewXmlAlerta == null)
						{
							viewXmlAlerta = homePrincipalCliente.getLayoutInflater()
									.inflate(R.layout.alerta_2_btn, null);
							lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
							lblMensaje.setText("Seguro que desea cancelar la solicitud.");
							btnCancelarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnCancelar);
							btnCancelarAlerta.setText("No");
							btnCancelarAlerta.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialogViewXmlAlerta.dismiss();
								}
							});
							btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
							btnAceptarAlerta.setText("Si");
							btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Here the user cancels while still waiting, so the wait task
									// tiempoDeEspera is stopped first. The same reset as tipo 2
									// follows.
									tiempoDeEspera.setCiclo();
									tiempoDeEspera.setTiempo();
									tiempoDeEspera.cancel(true);
									tiempoDeEspera.onCancelled();
									FirebaseServicioClte.cancelarSolicitud(0);
									FirebaseServicioClte.limpiarTaxistas();
									FirebaseServicioClte.posicionDeTaxistas(1);
									imgViewUbicacion.setVisibility(View.VISIBLE);
									lyout_enviando_solicitud.setVisibility(View.INVISIBLE);
									imgViewEnEspera.clearAnimation();
									imgViewPedir.setVisibility(View.VISIBLE);
									imgViewPedir.startAnimation(animation);
									homePrincipalCliente.habilitarMapa();
									imgViewPedir.setEnabled(true);
									imgViwMenu.setEnabled(true);
									homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
									dialogViewXmlAlerta.dismiss();
								}
							});
							dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
							dialogViewXmlAlerta.setContentView(viewXmlAlerta);
							dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
							dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									dialogViewXmlAlerta = null;
								}
							});
							// Not cancelable, so the dialog closes only through its buttons, and
							// each of them calls dismiss, which clears the field.
							dialogViewXmlAlerta.setCancelable(false);
							dialogViewXmlAlerta.show();
							
						}
						
						
					}
				});
				break;
			// On timeout the request is reset first and the notice comes after. If an alert is
			// already open, the reset still happens but no notice is shown.
			case 2:
				FirebaseServicioClte.cancelarSolicitud(0);
				FirebaseServicioClte.limpiarTaxistas();
				FirebaseServicioClte.posicionDeTaxistas(1);
				imgViewUbicacion.setVisibility(View.VISIBLE);
				lyout_enviando_solicitud.setVisibility(View.INVISIBLE);
				imgViewEnEspera.clearAnimation();
				imgViewPedir.setVisibility(View.VISIBLE);
				imgViewPedir.startAnimation(animation);
				homePrincipalCliente.habilitarMapa();
				imgViewPedir.setEnabled(true);
				imgViwMenu.setEnabled(true);
				// Undoes the drawer lock set in pedirServicio.
				homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				homePrincipalCliente.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (dialogViewXmlAlerta == null)
						{
							viewXmlAlerta = homePrincipalCliente.getLayoutInflater()
									.inflate(R.layout.alerta_1_btn, null);
							lblMensaje = (TextView) viewXmlAlerta.findViewById(R.id.lblMensaje);
							lblMensaje.setText("Tiempo agotado intente nuevamente.");
							btnAceptarAlerta = (Button) viewXmlAlerta.findViewById(R.id.btnAceptar);
							btnAceptarAlerta.setText("Aceptar");
							btnAceptarAlerta.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialogViewXmlAlerta.dismiss();
								}
							});
							dialogViewXmlAlerta = new Dialog(homePrincipalCliente, R.style.alert_solicitud);
							dialogViewXmlAlerta.setContentView(viewXmlAlerta);
							dialogViewXmlAlerta.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							dialogViewXmlAlerta.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
							dialogViewXmlAlerta.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									dialogViewXmlAlerta = null;
								}
							});
							dialogViewXmlAlerta.setCancelable(false);
							dialogViewXmlAlerta.show();
							
						}
						
						
					}
				});
				
				break;
		}
	}
	
	public void pedirServicio() {
		// Duration 0 puts the panel at lyout_demo's top at once, so the slide-up animation starts
		// from there.
		lyout_solicitud_clte.animate().y(
				lyout_demo.getTop()).setDuration(0).start();
		imgViewUbicacion.setVisibility(View.INVISIBLE);
		animationSlide = AnimationUtils.loadAnimation(homePrincipalCliente, R.anim.hacia_arriba);
		lyout_solicitud_clte.startAnimation(animationSlide);
		lyout_solicitud_clte.setVisibility(View.VISIBLE);
		// The request button, the menu and the drawer stay locked until cancelarEnvio restores
		// them.
		imgViewPedir.setEnabled(false);
		imgViwMenu.setEnabled(false);
		homePrincipalCliente.getNavDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
	}
	
	public SolicitudEnvia getSolicitudEnvia() {
		return solicitudEnvia;
	}
	
	public LinearLayout getLyout_solicitud_clte() {
		return lyout_solicitud_clte;
	}
	
	public LinearLayout getLyout_panel_solicitud() {
		return lyout_panel_solicitud;
	}
	
	public RelativeLayout getLyout_panel_clte() {
		return lyout_panel_clte;
	}
	
	//PUNTOS A Y B
	private static Address                  addressPuntos;
	/**
	 * These geocoding fields are static, so all instances share them and each lookup overwrites
	 * them.
	 */
	private static List<Address>            addressesPuntos;
	private static AsyncTaskGeolocalizacion asyncTaskGeolocalizacion;
	private static Geocoder                 geocoderPuntos;
	private CameraPosition       camPosition;
	private Marker               getMarketPuntoA, getMarketPuntoB;
	private MarkerOptions        markerOptionsPuntoA, markerOptionsPuntoB;
	private MarcarPuntos         marcarRutaTaxista;
	private FragmentMapaCliente  main;
	private TiempoDeEspera tiempoDeEspera;
	private int    ultimoPunto;
	private Locale spanish;
	private EditText txtDireccion;
	private AutoCompleteTextView txtDireccionTemp, txtDireccionTempDestino;
	public EditText getTxtDireccion() {
		return txtDireccion;
	}
	public void setPuntoA(LatLng puntoA_temp) {
		// Any failure is swallowed. Steps already done, such as the address text or the camera
		// move, are kept.
		try {
			getAutoDireccion(puntoA_temp, txtDireccionTemp);
			// Records which point was set last: 1 for A, 2 for B.
			ultimoPunto = 1;
			camPosition = new CameraPosition.Builder()
					.target(puntoA_temp)
					.zoom(15)
					.build();
			// Point A zooms to 15 and point B to 13, both with a 100 ms camera animation.
			homePrincipalCliente.getMmap().animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 100, null);
			// The marker is created on first use and only moved after that, so this method keeps a
			// single A marker.
			if (getMarketPuntoA == null) {
				markerOptionsPuntoA = new MarkerOptions();
				markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
				getMarketPuntoA = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoA.position(puntoA_temp));
				getMarketPuntoA.setDraggable(true);
				getMarketPuntoA.setSnippet("puntoA");
			} else {
				getMarketPuntoA.setPosition(puntoA_temp);
			}
			// The route is drawn only once both markers exist, and every new position starts a
			// fresh MarcarPuntos task.
			if (getMarketPuntoA != null && getMarketPuntoB != null) {
				marcarRutaTaxista = new MarcarPuntos(new Distancia(getMarketPuntoA.getPosition().latitude, getMarketPuntoA.getPosition().longitude,
						getMarketPuntoB.getPosition().latitude, getMarketPuntoB.getPosition().longitude));
				marcarRutaTaxista.setHomePrincipalCliente(homePrincipalCliente);
				marcarRutaTaxista.setFragmentMapaCliente(main);
				marcarRutaTaxista.execute();
			}
		} catch (Exception ignored) {
		
		}
	}
	
	public void setPuntoB(LatLng puntoB_temp) {
		try {
			getAutoDireccion(puntoB_temp, txtDireccionTempDestino);
			ultimoPunto = 2;
			camPosition = new CameraPosition.Builder()
					.target(puntoB_temp)
					.zoom(13)
					.build();
			homePrincipalCliente.getMmap().animateCamera(CameraUpdateFactory.newCameraPosition(camPosition), 100, null);
			if (getMarketPuntoB == null) {
				markerOptionsPuntoB = new MarkerOptions();
				markerOptionsPuntoB.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_b));
				getMarketPuntoB = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoB.position(puntoB_temp));
				getMarketPuntoB.setDraggable(true);
				getMarketPuntoB.setSnippet("puntoB");
			} else {
				getMarketPuntoB.setPosition(puntoB_temp);
			}
			// When only B has been chosen, A is placed at HomePrincipalCliente.getLatLngActual(),
			// so setting B alone is enough to draw a route.
			if (getMarketPuntoA == null) {
				markerOptionsPuntoA = new MarkerOptions();
				markerOptionsPuntoA.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_a));
				getMarketPuntoA = homePrincipalCliente.getMmap().addMarker(markerOptionsPuntoA.position(HomePrincipalCliente.getLatLngActual()));
				getMarketPuntoA.setDraggable(true);
				getMarketPuntoA.setSnippet("puntoA");
			}
			if (getMarketPuntoA != null && getMarketPuntoB != null) {
				marcarRutaTaxista = new MarcarPuntos(new Distancia(getMarketPuntoA.getPosition().latitude, getMarketPuntoA.getPosition().longitude,
						getMarketPuntoB.getPosition().latitude, getMarketPuntoB.getPosition().longitude));
				marcarRutaTaxista.setHomePrincipalCliente(homePrincipalCliente);
				marcarRutaTaxista.setFragmentMapaCliente(main);
				marcarRutaTaxista.execute();
			}
		} catch (Exception ignored) {
		
		}
	}
	
	private void getAutoDireccion(LatLng latLng, AutoCompleteTextView txtDireccion) {
		try {
			// Tries the Spanish locale first and the device default second. If neither geocoder
			// can be built, no address is shown.
			geocoderPuntos = new Geocoder(homePrincipalCliente, spanish);
		} catch (Exception e) {
			try {
				geocoderPuntos = new Geocoder(homePrincipalCliente, Locale.getDefault());
			} catch (Exception ignored) {
				return;
			}
		}
		try {
			// getFromLocation can block on a network lookup and throws IOException when no service
			// answers. That is swallowed and the field keeps its old text.
			addressesPuntos = geocoderPuntos.getFromLocation(latLng.latitude, latLng.longitude, 1);
			if (addressesPuntos != null && addressesPuntos.size() > 0) {
				addressPuntos = addressesPuntos.get(0);
				String dir = addressPuntos.getAddressLine(0);
				// Address lines over 34 characters are cut to their first 34 plus "..". For
				// example, a 40-character line shows as 36 characters.
				if (dir != null && dir.length() > 34) {
					dir = addressPuntos.getAddressLine(0).substring(0, 34) + "..";
				}
				// A null line falls back to AsyncTaskGeolocalizacion for the text. An empty result
				// list leaves the field as it was.
				if (dir == null) {
					asyncTaskGeolocalizacion = new AsyncTaskGeolocalizacion(true);
					asyncTaskGeolocalizacion.setEditText(txtDireccion);
					asyncTaskGeolocalizacion.setLatLng(new LatLng(latLng.latitude, latLng.longitude));
					asyncTaskGeolocalizacion.execute();
				} else {
					txtDireccion.setText(dir);
					// Puts the cursor at the end of the address and drops focus.
					txtDireccion.setSelection(txtDireccion.getText().length());
					txtDireccion.clearFocus();
				}
			}
		} catch (Exception ignored) {
		
		}
	}
	
	//PUNTOS A Y B
}
