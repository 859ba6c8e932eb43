package com.pelnevex.apolo_taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

import modelo.DataBaseLocal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servicio.FirebaseServicioClte;

@RunWith(RobolectricTestRunner.class)
public class CasaClienteTest {

    private static final LatLng PARQUE_COLON = new LatLng(18.4733, -69.8843);
    private HomePrincipalCliente casa;
    private View vista;

    @Before
    public void abrirCasa() throws Exception {
        Entorno.preparar();
        Entorno.ubicar(PARQUE_COLON.latitude, PARQUE_COLON.longitude);
        Entorno.crearCliente("ana@correo.com", "secreta1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.com", "secreta1");
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        db.tipoLogin(1, 1);
        db.cerrar();
        Robolectric.buildActivity(Inicio.class).setup();
        casa = Entorno.siguiente(HomePrincipalCliente.class);
        Entorno.servicio(FirebaseServicioClte.class);
        Entorno.idle();
        vista = HomePrincipalCliente.getFragmentMapaCliente().getView();
    }

    private void clic(int id) {
        vista.findViewById(id).performClick();
        Entorno.idle();
    }

    private String texto(int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    private Marker marcador(String snippet) {
        for (Marker marker : casa.getMmap().getMarkers()) {
            if (snippet.equals(marker.getSnippet())) {
                return marker;
            }
        }
        return null;
    }

    /** Types in a search field and picks the first place it offers. */
    private void buscar(int campo, String lugar) throws Exception {
        final AutoCompleteTextView txt = (AutoCompleteTextView) vista.findViewById(campo);
        txt.requestFocus();
        shadowOf(casa).setCurrentFocus(txt);
        ((android.widget.Filterable) txt.getAdapter()).getFilter().filter(lugar);
        Entorno.esperar(() -> txt.getAdapter().getCount() > 0);
        AdapterView.OnItemClickListener clic = txt.getOnItemClickListener();
        clic.onItemClick(null, txt, 0, 0);
        Entorno.idle();
    }

    private void esperarRuta() throws Exception {
        Entorno.esperar(() -> !casa.getMmap().getPolylines().isEmpty() && texto(R.id.txtTarifa1).startsWith("RD"));
    }

    @Test
    public void origenYDestinoPorBusquedaYArrastre() throws Exception {
        clic(R.id.imgViewPedir);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_solicitud_clte).getVisibility());
        clic(R.id.btnBuscarDestino);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_direccion).getVisibility());
        assertEquals(PARQUE_COLON, marcador("puntoA").getPosition());

        buscar(R.id.txtDireccionTempDestino, "Malec");
        assertEquals(new LatLng(18.46, -69.91), marcador("puntoB").getPosition());
        esperarRuta();

        // Dragging the origin to the Plaza de la Cultura moves it and draws the route again.
        Marker a = marcador("puntoA");
        a.setPosition(new LatLng(18.4721, -69.911));
        GoogleMap.OnMarkerDragListener arrastre = casa.getMmap().getOnMarkerDragListener();
        arrastre.onMarkerDragEnd(a);
        Entorno.esperar(() -> casa.getMmap().getPolylines().size() == 1
                && casa.getMmap().getPolylines().get(0).getPoints().contains(new LatLng(18.4721, -69.911)));
    }

    private static long tarifa(double km, double standar, double base) {
        return Math.round((float) km * (float) standar + base);
    }

    @Test
    public void rutaKmYTarifaPorTipoDeVehiculo() throws Exception {
        clic(R.id.imgViewPedir);
        clic(R.id.btnBuscarDestino);
        buscar(R.id.txtDireccionTempDestino, "Malec");
        esperarRuta();

        // Parque Colón to the Malecón is 3.07 km in a straight line: the first tier (up to 10 km) applies.
        double km = HomePrincipalCliente.getKm();
        assertEquals(3.1, km, 0.001);
        assertEquals(String.valueOf(km), texto(R.id.lblKmTarifa));
        assertEquals("RD " + tarifa(km, 20, 50), texto(R.id.txtTarifa1));
        assertEquals("RD " + tarifa(km, 30, 80), texto(R.id.txtTarifa3));
        assertEquals("RD " + tarifa(km, 25, 60), texto(R.id.txtTarifa8));

        // To the airport, over 10 km, the second tier's rate applies.
        buscar(R.id.txtDireccionTempDestino, "Aeropuerto");
        Entorno.esperar(() -> HomePrincipalCliente.getKm() > 10);
        final double lejos = HomePrincipalCliente.getKm();
        Entorno.esperar(() -> texto(R.id.txtTarifa1).equals("RD " + tarifa(lejos, 15, 50)));
    }

    private static Map<String, Object> posicion(double lat, double lng, int tipo, long fecha) {
        Map<String, Object> posicion = new HashMap<>();
        posicion.put("lat", lat);
        posicion.put("lng", lng);
        posicion.put("tipo", tipo);
        posicion.put("estado", 1);
        posicion.put("nombre", "Luis Gómez");
        posicion.put("fecha", fecha);
        return posicion;
    }

    private int taxisEnElMapa() {
        int taxis = 0;
        for (Marker marker : casa.getMmap().getMarkers()) {
            taxis += "Luis Gómez".equals(marker.getTitle()) ? 1 : 0;
        }
        return taxis;
    }

    @Test
    public void taxisCercanosDelTipoElegido() {
        long ahora = System.currentTimeMillis();
        Entorno.escribir("ultimaPosicion/apolotaxi/carro", posicion(18.474, -69.885, 1, ahora));
        Entorno.escribir("ultimaPosicion/apolotaxi/viejo", posicion(18.475, -69.886, 1, ahora - 5 * 60000));
        Entorno.escribir("ultimaPosicion/apolotaxi/jeepeta", posicion(18.476, -69.887, 3, ahora));
        clic(R.id.imgViewPedir);

        clic(R.id.lyoutCarro);
        assertEquals(1, taxisEnElMapa());
        // A driver moving is followed on the map.
        Entorno.escribir("ultimaPosicion/apolotaxi/carro", posicion(18.48, -69.89, 1, ahora + 1000));
        boolean movido = false;
        for (Marker marker : casa.getMmap().getMarkers()) {
            movido |= marker.getPosition().equals(new LatLng(18.48, -69.89));
        }
        assertTrue(movido);

        clic(R.id.lyoutJeepeta);
        assertEquals(1, taxisEnElMapa());
        assertEquals(new LatLng(18.476, -69.887), casa.getMmap().getMarkers().get(casa.getMmap().getMarkers().size() - 1).getPosition());
    }

    /** Asks for a taxi at the current position; returns the request's key. */
    private String solicitar(String referencia) throws Exception {
        clic(R.id.imgViewPedir);
        clic(R.id.btn_solicitar);
        Entorno.esperar(() -> vista.findViewById(R.id.lyout_panel_solicitud).getVisibility() == View.VISIBLE);
        assertEquals("Parque Colón", texto(R.id.txtDireccion));
        ((TextView) vista.findViewById(R.id.txtDetalle)).setText(referencia);
        clic(R.id.btnAceptar);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_enviando_solicitud).getVisibility());
        assertEquals("Buscando...", texto(R.id.lblEstadoSolicitud));
        return HomePrincipalCliente.getIdSolicitud();
    }

    @Test
    public void solicitudConOfertaPersonalYCancelacionEnEspera() throws Exception {
        Entorno.escribir("ultimaPosicion/apolotaxi/cerca", posicion(18.474, -69.885, 1, System.currentTimeMillis()));
        Entorno.escribir("ultimaPosicion/apolotaxi/lejos", posicion(18.4297, -69.6689, 1, System.currentTimeMillis()));
        String key = solicitar("Frente al parque");

        Map<?, ?> solicitud = (Map<?, ?>) Entorno.leer("solicitudes/apolotaxi/" + key);
        assertEquals(1L, solicitud.get("estado"));
        assertEquals("Parque Colón", solicitud.get("direccion"));
        assertEquals("Frente al parque", solicitud.get("ref"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), solicitud.get("idUsuario"));
        // Only the driver within the configured km gets the personal offer.
        Map<?, ?> oferta = (Map<?, ?>) Entorno.leer("servPersonal/apolotaxi/cerca/" + key);
        assertEquals(key, oferta.get("servicio_key"));
        assertEquals(null, Entorno.leer("servPersonal/apolotaxi/lejos"));

        clic(R.id.btnCancelarSolicitudEnEspera);
        android.app.Dialog dialogo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Seguro que desea cancelar la solicitud.", ((TextView) dialogo.findViewById(R.id.lblMensaje)).getText().toString());
        dialogo.findViewById(R.id.btnAceptar).performClick();
        Entorno.idle();
        assertEquals(0L, Entorno.leer("solicitudes/apolotaxi/" + key + "/estado"));
        assertEquals(View.VISIBLE, vista.findViewById(R.id.imgViewPedir).getVisibility());
        assertEquals(null, HomePrincipalCliente.getIdSolicitud());
    }

    @Test
    public void sinRespuestaEnUnMinutoSeCancela() throws Exception {
        String key = solicitar("Portón azul");
        // Sixty seconds pass: the countdown reaches its end.
        Object espera = campo(HomePrincipalCliente.getFragmentMapaCliente(), "tiempoDeEspera");
        java.lang.reflect.Field tiempo = espera.getClass().getDeclaredField("tiempo");
        tiempo.setAccessible(true);
        tiempo.setInt(espera, 6);
        ((android.os.AsyncTask<?, ?, ?>) espera).cancel(true);
        Entorno.esperar(() -> Long.valueOf(0).equals(Entorno.leer("solicitudes/apolotaxi/" + key + "/estado")));
        android.app.Dialog dialogo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Tiempo agotado intente nuevamente.", ((TextView) dialogo.findViewById(R.id.lblMensaje)).getText().toString());
    }

    static Object campo(Object objeto, String nombre) throws Exception {
        java.lang.reflect.Field field = objeto.getClass().getDeclaredField(nombre);
        field.setAccessible(true);
        return field.get(objeto);
    }
}
