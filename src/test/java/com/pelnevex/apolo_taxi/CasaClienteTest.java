/*
 * Robolectric tests of the passenger's home screen and its map fragment. They cover route and
 * fare, nearby drivers, a request from sending to rating, chat, recreation and rotation. Before
 * each test, abrirCasa sets up the environment, the device position, one driver account and one
 * passenger account, and opens the home signed in as that passenger. The tests act on the screen
 * through clicks, play the driver's app by writing database nodes, and check both the views and
 * what was stored. casa and vista point into the current activity and must be reloaded whenever it
 * is recreated or rotated.
 */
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

    /**
     * Device position for every test; LatLng compares exact doubles, so the pickup marker and the
     * route's first point match it only if carried through unchanged.
     */
    private static final LatLng PARQUE_COLON = new LatLng(18.4733, -69.8843);
    private HomePrincipalCliente casa;
    private View vista;
    /**
     * The driver account's uid, used to build the paths the driver's app would write to.
     */
    private String taxistaId;

    @Before
    public void abrirCasa() throws Exception {
        Entorno.preparar();
        Entorno.ubicar(PARQUE_COLON.latitude, PARQUE_COLON.longitude);
        // The driver is created before the home opens, so its uid is known when answers are
        // written.
        taxistaId = Entorno.crearTaxista("7", "secreta1", 1).getUid();
        Entorno.crearCliente("ana@correo.com", "secreta1");
        casa = Entorno.abrirCasa("ana@correo.com", "secreta1", 1, HomePrincipalCliente.class, FirebaseServicioClte.class);
        // The map fragment comes from a static getter on the activity class; after recreation or
        // rotation it must be read again, as recrearCasa does.
        vista = HomePrincipalCliente.getFragmentMapaCliente().getView();
    }

    /**
     * Clicks a view inside the map fragment, then calls Entorno.idle(); results that finish later,
     * such as a drawn route, still need Entorno.esperar.
     */
    private void clic(int id) {
        vista.findViewById(id).performClick();
        Entorno.idle();
    }

    private String texto(int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first marker whose snippet matches, or null. Calling equals on the argument
     * keeps markers without a snippet from throwing, and null is how the tests show that a marker
     * was removed.
     */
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
        ((android.widget.Filterable) txt.getAdapter()).getFilter().filter(lugar);
        // Filter.filter works off the calling thread, so the adapter is polled until it holds at
        // least one suggestion.
        Entorno.esperar(() -> txt.getAdapter().getCount() > 0);
        // Calls the field's item-click listener directly for position 0 with a null parent, as a
        // tap on the first suggestion would.
        AdapterView.OnItemClickListener clic = txt.getOnItemClickListener();
        clic.onItemClick(null, txt, 0, 0);
        Entorno.idle();
    }

    private void esperarRuta() throws Exception {
        // Requires both a drawn polyline and a fare label already priced in RD, so neither the map
        // nor the fares are read half-done.
        Entorno.esperar(() -> !casa.getMmap().getPolylines().isEmpty() && texto(R.id.txtTarifa1).startsWith("RD"));
    }

    @Test
    public void origenYDestinoPorBusquedaYArrastre() throws Exception {
        clic(R.id.imgViewPedir);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_solicitud_clte).getVisibility());
        clic(R.id.btnBuscarDestino);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_direccion).getVisibility());
        // Opening the destination search places the origin marker puntoA at the device position.
        assertEquals(PARQUE_COLON, marcador("puntoA").getPosition());

        buscar(R.id.txtDireccionTempDestino, "Malec");
        // The picked place becomes puntoB at the coordinates the search returned.
        assertEquals(new LatLng(18.46, -69.91), marcador("puntoB").getPosition());
        esperarRuta();
        // The route runs from A to B.
        assertEquals(PARQUE_COLON, casa.getMmap().getPolylines().get(0).getPoints().get(0));

        // Dragging the origin to the Plaza de la Cultura moves it and draws the route again.
        Marker a = marcador("puntoA");
        // The marker is moved first and the drag-end listener is then called by hand, so the
        // listener reads the new position from the marker.
        a.setPosition(new LatLng(18.4721, -69.911));
        GoogleMap.OnMarkerDragListener arrastre = casa.getMmap().getOnMarkerDragListener();
        arrastre.onMarkerDragEnd(a);
        // Exactly one polyline must remain and contain the new origin, so the old route has to be
        // removed, not kept beside the new one.
        Entorno.esperar(() -> casa.getMmap().getPolylines().size() == 1
                && casa.getMmap().getPolylines().get(0).getPoints().contains(new LatLng(18.4721, -69.911)));

        // Closing the search with X starts the route over.
        clic(R.id.btnCerrarDireccion);
        // Closing hides the panel, removes puntoA and clears every polyline.
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_direccion).getVisibility());
        assertEquals(null, marcador("puntoA"));
        assertTrue(casa.getMmap().getPolylines().isEmpty());
    }

    /**
     * Expected fare for a distance: km times standar, multiplied in float, plus base, rounded to a
     * long. For 3.1 km at standar 20 and base 50 this is about 62 + 50, which rounds to 112. The
     * casts round the factors and their product to float before the double base is added.
     */
    private static long tarifa(double km, double standar, double base) {
        return Math.round((float) km * (float) standar + base);
    }

    @Test
    public void rutaKmYTarifaPorTipoDeVehiculo() throws Exception {
        // A phone in Spanish writes numbers with a decimal comma.
        Entorno.enEspanol();
        clic(R.id.imgViewPedir);
        clic(R.id.btnBuscarDestino);
        buscar(R.id.txtDireccionTempDestino, "Malec");
        esperarRuta();

        // Parque Colón to the Malecón is 3.07 km in a straight line: the first tier (up to 10 km) applies.
        double km = HomePrincipalCliente.getKm();
        // The 3.07 km straight-line distance comes back as 3.1 within 0.001, so getKm holds the
        // distance rounded to one decimal, not the raw value.
        assertEquals(3.1, km, 0.001);
        // String.valueOf always writes a dot, so with the Spanish locale set this checks that the
        // km label doesn't use the locale's decimal comma.
        assertEquals(String.valueOf(km), texto(R.id.lblKmTarifa));
        // Each priced label uses the first tier's standar and base for its own vehicle type: 20
        // and 50, then 30 and 80, then 25 and 60.
        assertEquals("RD " + tarifa(km, 20, 50), texto(R.id.txtTarifa1));
        assertEquals("RD " + tarifa(km, 30, 80), texto(R.id.txtTarifa3));
        assertEquals("RD " + tarifa(km, 25, 60), texto(R.id.txtTarifa8));

        // To the airport, over 10 km, the second tier's rate applies.
        buscar(R.id.txtDireccionTempDestino, "Aeropuerto");
        // Waiting for km above 10 first makes lejos the airport distance rather than the earlier
        // 3.1.
        Entorno.esperar(() -> HomePrincipalCliente.getKm() > 10);
        final double lejos = HomePrincipalCliente.getKm();
        // Over 10 km the rate drops to 15 while the base stays 50.
        Entorno.esperar(() -> texto(R.id.txtTarifa1).equals("RD " + tarifa(lejos, 15, 50)));

        // With the search closed, a fare tier that the company adds later prices nothing here.
        clic(R.id.btnCerrarDireccion);
        // Read right after closing, before the new tier exists.
        String cerrada = texto(R.id.txtTarifa1);
        Map<String, Object> tramo = new HashMap<>();
        tramo.put("tipoDeVehiculo", 1);
        tramo.put("kmDesde", 0);
        tramo.put("kmHasta", 1000);
        tramo.put("base", 1);
        tramo.put("standar", 1);
        // This tier would price any distance from 0 to 1000 km at 1 per km plus 1, so an unchanged
        // label shows the closed search no longer reprices.
        Entorno.escribir("tarifario/apolotaxi/t1_3", tramo);
        assertEquals(cerrada, texto(R.id.txtTarifa1));
    }

    /**
     * Builds an ultimaPosicion node with the given place, vehicle type and time in milliseconds;
     * estado and the driver's name are the same on every position, and taxisEnElMapa counts by
     * that name.
     */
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

    private boolean hayMarcadorEn(LatLng punto) {
        for (Marker marker : casa.getMmap().getMarkers()) {
            if (marker.getPosition().equals(punto)) {
                return true;
            }
        }
        return false;
    }

    private int taxisEnElMapa() {
        int taxis = 0;
        for (Marker marker : casa.getMmap().getMarkers()) {
            // Markers are told apart by title; only driver markers carry the name posicion writes.
            taxis += "Luis Gómez".equals(marker.getTitle()) ? 1 : 0;
        }
        return taxis;
    }

    @Test
    public void taxisCercanosDelTipoElegido() {
        long ahora = System.currentTimeMillis();
        Entorno.escribir("ultimaPosicion/apolotaxi/carro", posicion(18.474, -69.885, 1, ahora));
        // Five minutes old: the count of 1 that follows shows a stale position is not drawn.
        Entorno.escribir("ultimaPosicion/apolotaxi/viejo", posicion(18.475, -69.886, 1, ahora - 5 * 60000));
        // Type 3 is also left off while type 1 is the chosen type.
        Entorno.escribir("ultimaPosicion/apolotaxi/jeepeta", posicion(18.476, -69.887, 3, ahora));
        // The home shows the nearby cars from its opening.
        assertEquals(1, taxisEnElMapa());
        clic(R.id.imgViewPedir);
        // A driver moving is followed on the map.
        Entorno.escribir("ultimaPosicion/apolotaxi/carro", posicion(18.48, -69.89, 1, ahora + 1000));
        // A newer fecha on the same driver's node moves that driver's marker to the new point.
        assertTrue(hayMarcadorEn(new LatLng(18.48, -69.89)));

        // Choosing the other vehicle type swaps the markers: still one driver, now the type-3 one,
        // and it is the last marker on the map.
        clic(R.id.lyoutJeepeta);
        assertEquals(1, taxisEnElMapa());
        assertEquals(new LatLng(18.476, -69.887), casa.getMmap().getMarkers().get(casa.getMmap().getMarkers().size() - 1).getPosition());
    }

    /** Asks for a taxi at the current position; returns the request's key. */
    private String solicitar(String referencia) throws Exception {
        clic(R.id.imgViewPedir);
        clic(R.id.btn_solicitar);
        // The request panel appears only after the pickup address is looked up, which finishes
        // later, so it is polled.
        Entorno.esperar(() -> vista.findViewById(R.id.lyout_panel_solicitud).getVisibility() == View.VISIBLE);
        assertEquals("Parque Colón", texto(R.id.txtDireccion));
        ((TextView) vista.findViewById(R.id.txtDetalle)).setText(referencia);
        // The detail typed just above is what the stored request holds as ref.
        clic(R.id.btnAceptar);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_enviando_solicitud).getVisibility());
        assertEquals("Buscando...", texto(R.id.lblEstadoSolicitud));
        // The new request's key, read from a static field of the home class.
        return HomePrincipalCliente.getIdSolicitud();
    }

    @Test
    public void sinDireccionDelServidorLaSolicitudSigue() throws Exception {
        // Google's geocoding answers with an error: the pickup's wait ends all the same.
        System.setProperty("apolo.urlGoogle", System.getProperty("apolo.urlGoogle") + "/sin-servicio?");
        // The system property was just changed so that the address lookup gets an error answer.
        clic(R.id.imgViewPedir);
        clic(R.id.btn_solicitar);
        Entorno.esperar(() -> vista.findViewById(R.id.lyout_panel_solicitud).getVisibility() == View.VISIBLE);
        // An empty address still opens the panel, so the request can go on without it.
        assertEquals("", texto(R.id.txtDireccion));
    }

    @Test
    public void solicitudConOfertaPersonalYCancelacionEnEspera() throws Exception {
        // A phone in Spanish writes numbers with a decimal comma.
        Entorno.enEspanol();
        // About 100 m from the pickup; the second driver is roughly 23 km east.
        Entorno.escribir("ultimaPosicion/apolotaxi/cerca", posicion(18.474, -69.885, 1, System.currentTimeMillis()));
        Entorno.escribir("ultimaPosicion/apolotaxi/lejos", posicion(18.4297, -69.6689, 1, System.currentTimeMillis()));
        String key = solicitar("Frente al parque");

        Map<?, ?> solicitud = (Map<?, ?>) Entorno.leer("solicitudes/apolotaxi/" + key);
        // Numbers come back from the database as Long, hence 1L rather than 1.
        assertEquals(1L, solicitud.get("estado"));
        assertEquals("Parque Colón", solicitud.get("direccion"));
        assertEquals("Frente al parque", solicitud.get("ref"));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), solicitud.get("idUsuario"));
        // Only the driver within the configured km gets the personal offer.
        Map<?, ?> oferta = (Map<?, ?>) Entorno.leer("servPersonal/apolotaxi/cerca/" + key);
        assertEquals(key, oferta.get("servicio_key"));
        // Nothing at all is written under the far driver's node.
        assertEquals(null, Entorno.leer("servPersonal/apolotaxi/lejos"));

        clic(R.id.btnCancelarSolicitudEnEspera);
        // The confirmation is the latest dialog shown; accepting it sets the request's estado to 0
        // and clears the stored key.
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
        // The passenger is told in a dialog that the time ran out.
        assertEquals("Tiempo agotado intente nuevamente.", ((TextView) dialogo.findViewById(R.id.lblMensaje)).getText().toString());
    }

    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException here.
     */
    static Object campo(Object objeto, String nombre) throws Exception {
        java.lang.reflect.Field field = objeto.getClass().getDeclaredField(nombre);
        field.setAccessible(true);
        return field.get(objeto);
    }

    /** The driver's app takes the request: its answer, the request's estado and the activity. */
    private void aceptar(String key) {
        // Pushed under a new key, with the server's time in fecha, as the driver's app would write
        // it.
        Map<String, Object> respuesta = new HashMap<>();
        respuesta.put("id_solicitud", key);
        respuesta.put("id_taxista", taxistaId);
        respuesta.put("unidad", 7);
        respuesta.put("estado", 1);
        respuesta.put("fecha", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference("respuesta/apolotaxi").push().setValue(respuesta);
        // Marks the request as taken, then writes the passenger's activity node naming it with
        // estadoSolicitud 2.
        estado(key, 2);
        Map<String, Object> actividad = new HashMap<>();
        actividad.put("estadoSolicitud", 2);
        actividad.put("idSolicitud", key);
        actividad.put("tipo", 1);
        Entorno.escribir("actividades/apolotaxi/" + casa.getFirebaseUser().getUid(), actividad);
    }

    private static void estado(String key, int estado) {
        Map<String, Object> cambio = new HashMap<>();
        cambio.put("estado", estado);
        // updateChildren changes only estado and leaves the rest of the request as written.
        FirebaseDatabase.getInstance().getReference("solicitudes/apolotaxi/" + key).updateChildren(cambio);
        Entorno.idle();
    }

    @Test
    public void taxistaAsignadoSuPanelSuPosicionYSusEstados() throws Exception {
        String key = solicitar("Frente al parque");
        aceptar(key);
        // The driver details come from the account that abrirCasa created.
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_taxista_recibido).getVisibility());
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_enviando_solicitud).getVisibility());
        assertEquals("Luis Gómez", texto(R.id.txtNombreChofer));
        assertEquals("Toyota Corolla", texto(R.id.txtVehiculo));
        assertEquals("Taxista en camino", texto(R.id.lblEstatus));

        Entorno.escribir("ultimaPosicion/apolotaxi/" + taxistaId, posicion(18.474, -69.885, 1, System.currentTimeMillis()));
        // Only the lat child changes; the marker must move to the new latitude and keep the old
        // longitude, so the listener has to handle a partial update.
        Entorno.escribir("ultimaPosicion/apolotaxi/" + taxistaId + "/lat", 18.4735);
        assertTrue(hayMarcadorEn(new LatLng(18.4735, -69.885)));

        // estado 3 changes the status text, shows a dialog and a notification, and brings up the
        // cancel option.
        estado(key, 3);
        assertEquals("El chofer ya llego", texto(R.id.lblEstatus));
        assertEquals("El chofer ya llego.", Entorno.dialogo());
        android.app.NotificationManager avisos = (android.app.NotificationManager) casa.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("El taxista ya llego", shadowOf(avisos).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyoutCancelar).getVisibility());
        estado(key, 4);
        assertEquals("Abordo", texto(R.id.lblEstatus));
        estado(key, 5);
        assertEquals("En Servicio", texto(R.id.lblEstatus));
        // In service (estado 5) the cancel button is disabled.
        assertTrue(!vista.findViewById(R.id.btnCancelarServicio).isEnabled());

        // Relayed to another driver: the passenger is told and the screen starts over.
        estado(key, 7);
        // estado 7 tells the passenger the service was cancelled. After the dialog the screen
        // returns to the request button, and the activity node's idSolicitud is set to the string
        // "0".
        assertEquals("El servicio ha sido cancelado.", Entorno.dialogo());
        Entorno.responderDialogo();
        assertEquals(View.VISIBLE, vista.findViewById(R.id.imgViewPedir).getVisibility());
        assertEquals("0", Entorno.leer("actividades/apolotaxi/" + casa.getFirebaseUser().getUid() + "/idSolicitud"));
    }

    @Test
    public void cancelarUnServicioAsignado() throws Exception {
        String key = solicitar("Frente al parque");
        aceptar(key);
        clic(R.id.btnCancelarEstimado);
        assertEquals("Deseas continuar con la cancelación? .", Entorno.dialogo());
        Entorno.responderDialogo();
        // A passenger cancelling an assigned service writes estado 8, not 0.
        assertEquals(8L, Entorno.leer("solicitudes/apolotaxi/" + key + "/estado"));
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_taxista_recibido).getVisibility());
        assertEquals(View.VISIBLE, vista.findViewById(R.id.imgViewPedir).getVisibility());
    }

    @Test
    public void llamarAlTaxista() throws Exception {
        aceptar(solicitar("Frente al parque"));
        clic(R.id.btnMasOpciones);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyoutOpciones).getVisibility());
        clic(R.id.lyoutIcollamarChof);
        assertEquals("Deseas continuar con la llamada? .", Entorno.dialogo());
        Entorno.responderDialogo();
        // The call intent is the next started activity after the confirmation; afterwards the
        // options panel is gone.
        android.content.Intent llamada = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:8095559876", llamada.getDataString());
        assertEquals(View.GONE, vista.findViewById(R.id.lyoutOpciones).getVisibility());
    }

    /** The driver bills the trip and ends it. */
    private void terminar(String key, String facturaKey) throws Exception {
        // The invoice is written before estado 6, so it already exists when the finished state
        // reaches the screen.
        aceptar(key);
        estado(key, 5);
        Map<String, Object> factura = new HashMap<>();
        factura.put("solicitud_key", key);
        factura.put("km", 3.1);
        factura.put("duracion", "00:09:12");
        factura.put("parada", 1);
        factura.put("facturado", 137);
        factura.put("montoTotal", 137);
        factura.put("descuento", 0.0);
        factura.put("metodo", 2);
        factura.put("estatus", 1);
        Entorno.escribir("factura/apolotaxi/" + facturaKey, factura);
        estado(key, 6);
    }

    @Test
    public void facturaPagoYCalificacion() throws Exception {
        String key = solicitar("Frente al parque");
        terminar(key, "f1");

        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyoutServicioFinalizado).getVisibility());
        assertEquals("3.1", texto(R.id.txtKmRecorrido));
        assertEquals("00:09:12", texto(R.id.txtTiempoRecorrido));
        // montoTotal is stored as an int but shown as 137.0.
        assertEquals("137.0", texto(R.id.txtMontoTotal));
        assertEquals("1", texto(R.id.txtParadaRecorrida));
        assertEquals("Luis Gómez", texto(R.id.txtNombreTaxista));

        // Card writes metodo 1 and cash writes 2; confirming moves the invoice's estatus to 2 and
        // opens the rating panel.
        clic(R.id.btnTarjeta);
        assertEquals(1L, Entorno.leer("factura/apolotaxi/f1/metodo"));
        clic(R.id.btnEfectivo);
        assertEquals(2L, Entorno.leer("factura/apolotaxi/f1/metodo"));
        clic(R.id.btnConfirmar);
        assertEquals(2L, Entorno.leer("factura/apolotaxi/f1/estatus"));
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyoutCalificacion).getVisibility());

        clic(R.id.imgEstrellaCal4);
        ((TextView) vista.findViewById(R.id.txtNotaCalificacion)).setText("Muy amable");
        clic(R.id.btnEnviar);
        // Each rating is pushed under the driver's uid, so the map's single value is the one just
        // sent.
        Map<?, ?> calificaciones = (Map<?, ?>) Entorno.leer("calificaciones/apolotaxi/cliente_a_taxista/" + taxistaId);
        Map<?, ?> calificacion = (Map<?, ?>) calificaciones.values().iterator().next();
        assertEquals(4L, calificacion.get("calificacion"));
        assertEquals("Muy amable", calificacion.get("comentario"));
        assertEquals(key, calificacion.get("solicitud_id"));
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyoutCalificacion).getVisibility());
        assertEquals(View.VISIBLE, vista.findViewById(R.id.imgViewPedir).getVisibility());

        // The next trip rated with no star tapped gives one star, not the last trip's four.
        String otra = solicitar("Frente al parque");
        // A second trip with the same driver, confirmed and rated without tapping a star. Its
        // rating must be 1 while the first stays 4, so the chosen stars are reset between trips.
        terminar(otra, "f2");
        clic(R.id.btnConfirmar);
        clic(R.id.btnEnviar);
        Map<?, ?> dadas = (Map<?, ?>) Entorno.leer("calificaciones/apolotaxi/cliente_a_taxista/" + taxistaId);
        assertEquals(2, dadas.size());
        for (Object dada : dadas.values()) {
            assertEquals(otra.equals(((Map<?, ?>) dada).get("solicitud_id")) ? 1L : 4L, ((Map<?, ?>) dada).get("calificacion"));
        }
    }

    @Test
    public void restaurarUnServicioActivoAlRecrearLaCasa() throws Exception {
        // A request already at estado 3, written directly rather than sent through the screen.
        Map<String, Object> solicitud = new HashMap<>();
        solicitud.put("direccion", "Parque Colón");
        solicitud.put("ref", "Frente al parque");
        solicitud.put("lat", PARQUE_COLON.latitude);
        solicitud.put("lng", PARQUE_COLON.longitude);
        solicitud.put("latDestino", 18.46);
        solicitud.put("lngDestino", -69.91);
        solicitud.put("estado", 3);
        solicitud.put("empresa", "apolotaxi");
        solicitud.put("idUsuario", casa.getFirebaseUser().getUid());
        Entorno.escribir("solicitudes/apolotaxi/s1", solicitud);
        // Writes the answer and the activity without touching the request's estado, so the
        // restored screen must show the text for state 3.
        aceptarSinEstado("s1");

        // The home is recreated (the app came back after being closed).
        recrearCasa();
        // The new home finds the active request and rebuilds the driver panel, the status text and
        // both markers from it.
        assertEquals("s1", HomePrincipalCliente.getIdSolicitud());
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_taxista_recibido).getVisibility());
        assertEquals("Luis Gómez", texto(R.id.txtNombreChofer));
        assertEquals("El taxista ya llego", texto(R.id.lblEstatus));
        assertEquals(PARQUE_COLON, marcador("puntoA").getPosition());
        assertEquals(new LatLng(18.46, -69.91), marcador("puntoB").getPosition());
        estado("s1", 4);
        assertEquals("Abordo", texto(R.id.lblEstatus));

        // The screen turns while the driver is seen: the new map follows him.
        Entorno.escribir("ultimaPosicion/apolotaxi/" + taxistaId, posicion(18.474, -69.885, 1, System.currentTimeMillis()));
        // The driver's position was written before this recreation and only the lat change comes
        // after, so the new map must pick up the existing node.
        recrearCasa();
        Entorno.escribir("ultimaPosicion/apolotaxi/" + taxistaId + "/lat", 18.4735);
        assertTrue(hayMarcadorEn(new LatLng(18.4735, -69.885)));
    }

    @Test
    public void girarElTelefonoConUnTaxistaAsignadoYElTarifarioAbierto() throws Exception {
        String key = solicitar("Frente al parque");
        aceptar(key);
        Entorno.escribir("ultimaPosicion/apolotaxi/" + taxistaId, posicion(18.474, -69.885, 1, System.currentTimeMillis()));
        casa.desplegarMenu();
        casa.findViewById(R.id.menuTarifario).performClick();
        Entorno.idle();

        // The rotated home is a new object, so casa and vista are replaced; the fragment in
        // R.id.contenedor must be the one the static getter returns.
        casa = (HomePrincipalCliente) Entorno.girarCasa();
        vista = casa.getSupportFragmentManager().findFragmentById(R.id.contenedor).getView();
        assertEquals(HomePrincipalCliente.getFragmentMapaCliente().getView(), vista);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_taxista_recibido).getVisibility());
        // The fare screen opened before the turn is shown again after it.
        assertNotNull(casa.findViewById(R.id.contenedorTarifario).findViewById(R.id.txtDireccionTemp));
        Entorno.escribir("ultimaPosicion/apolotaxi/" + taxistaId + "/lat", 18.4735);
        assertTrue(hayMarcadorEn(new LatLng(18.4735, -69.885)));
        casa.onBackPressed();
        Entorno.idle();
        // Back closes the fare screen: its origin field is no longer found in the container.
        assertEquals(null, casa.findViewById(R.id.contenedorTarifario).findViewById(R.id.txtDireccionTemp));

        // The driver arrives and the phone turns again: the trip is restored once more.
        estado(key, 3);
        // The arrival dialog is answered before the phone turns again.
        Entorno.responderDialogo();
        casa = (HomePrincipalCliente) Entorno.girarCasa();
        vista = HomePrincipalCliente.getFragmentMapaCliente().getView();
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_taxista_recibido).getVisibility());
        assertEquals("Luis Gómez", texto(R.id.txtNombreChofer));
    }

    private void recrearCasa() throws Exception {
        casa = Entorno.recrearCasa(HomePrincipalCliente.class, FirebaseServicioClte.class);
        vista = HomePrincipalCliente.getFragmentMapaCliente().getView();
    }

    /**
     * Writes the answer at the fixed key r1, without unidad or fecha, and the activity node
     * without tipo; unlike aceptar it leaves the request's estado as already written.
     */
    private void aceptarSinEstado(String key) {
        Map<String, Object> respuesta = new HashMap<>();
        respuesta.put("id_solicitud", key);
        respuesta.put("id_taxista", taxistaId);
        respuesta.put("estado", 1);
        Entorno.escribir("respuesta/apolotaxi/r1", respuesta);
        Map<String, Object> actividad = new HashMap<>();
        actividad.put("estadoSolicitud", 2);
        actividad.put("idSolicitud", key);
        Entorno.escribir("actividades/apolotaxi/" + casa.getFirebaseUser().getUid(), actividad);
    }

    @Test
    public void tarifarioDesdeElMenu() throws Exception {
        casa.desplegarMenu();
        casa.findViewById(R.id.menuTarifario).performClick();
        Entorno.idle();
        final View tarifario = casa.findViewById(R.id.contenedorTarifario);
        final AutoCompleteTextView origen = (AutoCompleteTextView) tarifario.findViewById(R.id.txtDireccionTemp);
        ((android.widget.Filterable) origen.getAdapter()).getFilter().filter("agora");
        // Exactly one suggestion is expected for this text.
        Entorno.esperar(() -> origen.getAdapter().getCount() == 1);
        // getFullText takes an optional style; with null it gives the plain text.
        assertEquals("Ágora Mall, Avenida Abraham Lincoln",
                ((com.google.android.gms.location.places.AutocompletePrediction) origen.getAdapter().getItem(0)).getFullText(null).toString());
        assertNotNull(tarifario.findViewById(R.id.txtDireccionTempDestino));

        casa.onBackPressed();
        Entorno.idle();
        assertEquals(null, casa.findViewById(R.id.contenedorTarifario).findViewById(R.id.txtDireccionTemp));
    }

    @Test
    public void unaVersionNuevaLlevaALaTienda() {
        // A configured version newer than the installed one shows the blocking dialog at once,
        // with no click.
        Entorno.escribir("configuracion/apolotaxi/version", "1.1");
        android.app.Dialog dialogo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Hay una nueva versión (1.1). Su versión es 1.0. Actualice para continuar.", Entorno.dialogo());
        assertTrue(dialogo.isShowing());
        // Accepting opens the app's store page; back leaves the dialog showing.
        dialogo.findViewById(R.id.btnAceptar).performClick();
        android.content.Intent tienda = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.pelnevex.apolo_taxi", tienda.getDataString());
        // The dialog can't be closed: only the store goes on.
        dialogo.onBackPressed();
        assertTrue(dialogo.isShowing());

        // With the home closed, the service opens the store itself.
        Entorno.cerrarCasa();
        // With no home open, the next version change still opens the store page, this time from
        // the service.
        Entorno.escribir("configuracion/apolotaxi/version", "1.2");
        assertEquals("market://details?id=com.pelnevex.apolo_taxi", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void cerrarSesionDesdeElMenu() {
        casa.findViewById(R.id.menuSalir).performClick();
        Entorno.idle();
        // Signing out clears the Firebase user and the locally stored tipo, then opens Inicio with
        // the login form shown.
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        assertEquals(null, db.getTipo());
        db.cerrar();
        Inicio inicio = Entorno.siguiente(Inicio.class);
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.scrollLogin).getVisibility());
    }

    /** The driver's app writes a chat message of this service. */
    private void mensajeDe(String key, String id, String texto) {
        Map<String, Object> mensaje = new HashMap<>();
        // tipo is 2 on these messages, yet the passenger's own id still lands on the right, so the
        // id, not tipo, decides a bubble's side.
        mensaje.put("tipo", 2);
        mensaje.put("id", id);
        mensaje.put("mensaje", texto);
        mensaje.put("estado", 1);
        mensaje.put("fecha", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference("mensajeria/apolotaxi/servicios/" + key).push().setValue(mensaje);
        Entorno.idle();
    }

    /**
     * Opens, reads and closes the local database on each call, so every read sees what was saved
     * up to then.
     */
    private static java.util.ArrayList<modelo.MensajeChat> cache() {
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        java.util.ArrayList<modelo.MensajeChat> mensajes = db.getMensjes();
        db.cerrar();
        return mensajes;
    }

    /** The bubbles of a conversation, each as "<" (left) or ">" (right) and its text. */
    private static String burbujas(View chat) {
        android.widget.LinearLayout contenedor = (android.widget.LinearLayout) chat.findViewById(R.id.lyoutContenedor);
        StringBuilder texto = new StringBuilder();
        for (int i = 0; i < contenedor.getChildCount(); i++) {
            android.widget.LinearLayout burbuja = (android.widget.LinearLayout) contenedor.getChildAt(i);
            // Gravity.START is the relative bit plus the left bits, so only a gravity holding all
            // of them, such as START itself, counts as "<". Plain LEFT lacks the relative bit and
            // prints ">", as do END and RIGHT.
            texto.append((burbuja.getGravity() & android.view.Gravity.START) == android.view.Gravity.START ? "<" : ">")
                    .append(((TextView) burbuja.findViewById(R.id.msj)).getText()).append(" ");
        }
        // trim drops the space after the last bubble; an empty chat gives an empty string.
        return texto.toString().trim();
    }

    @Test
    public void chatConElTaxista() throws Exception {
        String key = solicitar("Frente al parque");
        aceptar(key);
        clic(R.id.btnMasOpciones);
        clic(R.id.lyoutIcoChatClte);
        ActivityChat chat = Entorno.siguiente(ActivityChat.class);
        ((TextView) chat.findViewById(R.id.txtMensaje)).setText("Ya voy bajando");
        chat.findViewById(R.id.btnEnviarMensaje).performClick();
        Entorno.idle();

        Map<?, ?> mensajes = (Map<?, ?>) Entorno.leer("mensajeria/apolotaxi/servicios/" + key);
        Map<?, ?> enviado = (Map<?, ?>) mensajes.values().iterator().next();
        assertEquals("Ya voy bajando", enviado.get("mensaje"));
        // The passenger's own message is stored with tipo 1 and the passenger's uid.
        assertEquals(1L, enviado.get("tipo"));
        assertEquals(casa.getFirebaseUser().getUid(), enviado.get("id"));
        // The cached copy carries the database's push key as its id.
        assertEquals(mensajes.keySet().iterator().next(), cache().get(0).getId());

        mensajeDe(key, taxistaId, "Estoy en la esquina");
        // The same passenger writing from another device: its message is kept under its own key.
        mensajeDe(key, casa.getFirebaseUser().getUid(), "Desde la tableta");
        // Each message arriving while the chat is open is drawn in order, whichever device wrote
        // it.
        assertEquals(">Ya voy bajando <Estoy en la esquina >Desde la tableta", burbujas(chat.getWindow().getDecorView()));
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (modelo.MensajeChat mensaje : cache()) {
            ids.add(mensaje.getId());
        }
        // Cached ids follow the database's key order, one per message, with the other device's
        // message kept under its own key.
        assertEquals(new java.util.ArrayList<>(((Map<?, ?>) Entorno.leer("mensajeria/apolotaxi/servicios/" + key)).keySet()), ids);
    }

    @Test
    public void chatMinimizadoAvisaConNotificacion() throws Exception {
        String key = solicitar("Frente al parque");
        aceptar(key);
        clic(R.id.lyoutIcoChatClte);
        org.robolectric.android.controller.ActivityController<ActivityChat> chat =
                Robolectric.buildActivity(ActivityChat.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Pausing the chat counts as minimized: the next message shows the home's new-message
        // icon, a notification with its text, and vibration.
        chat.pause();
        mensajeDe(key, taxistaId, "Llegué");
        assertEquals(View.VISIBLE, vista.findViewById(R.id.imgNuevoMensaje).getVisibility());
        android.app.NotificationManager avisos = (android.app.NotificationManager) casa.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("Llegué", shadowOf(avisos).getAllNotifications().get(0).extras.getString(android.app.Notification.EXTRA_TEXT));
        assertTrue(shadowOf((android.os.Vibrator) casa.getSystemService(android.content.Context.VIBRATOR_SERVICE)).isVibrating());

        // Closed, the chat no longer draws what arrives.
        View pantalla = chat.get().getWindow().getDecorView();
        // Captured before destroying the chat, to show that its view no longer changes afterwards.
        String antes = burbujas(pantalla);
        chat.stop().destroy();
        mensajeDe(key, taxistaId, "Sigo aquí");
        assertEquals(antes, burbujas(pantalla));
    }

    @Test
    public void elChatDeLaCasaSeRedibujaDesdeElCache() throws Exception {
        String key = solicitar("Frente al parque");
        aceptar(key);
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        // Two cached messages; the first is drawn on the right and the second on the left.
        db.guardarMensajes(new modelo.MensajeChat("m1", 1, "¿Dónde está?", 1), 1);
        db.guardarMensajes(new modelo.MensajeChat("m2", 2, "A dos cuadras", 2), 2);
        db.cerrar();

        // FragmentChat's notification opens the home with "mensaje" = 1.
        android.content.Intent aviso = new android.content.Intent(casa, HomePrincipalCliente.class).putExtra("mensaje", 1);
        // onNewIntent with mensaje set to 1 opens the chat inside the home's chat container.
        casa.onNewIntent(aviso);
        Entorno.idle();
        View chat = casa.findViewById(R.id.contenedorChat);
        assertEquals(">¿Dónde está? <A dos cuadras", burbujas(chat));

        // The phone turns: the chat comes back drawn from the cache, and only it draws what
        // arrives.
        View anterior = ((android.view.ViewGroup) chat).getChildAt(0);
        // The view captured just above, from before the turn, is used to check that it stops
        // drawing new messages.
        casa = (HomePrincipalCliente) Entorno.girarCasa();
        View girado = casa.findViewById(R.id.contenedorChat);
        assertEquals(">¿Dónde está? <A dos cuadras", burbujas(girado));
        mensajeDe(key, taxistaId, "Ya llegué");
        assertEquals(">¿Dónde está? <A dos cuadras <Ya llegué", burbujas(girado));
        assertEquals(">¿Dónde está? <A dos cuadras", burbujas(anterior));

        casa.onBackPressed();
        Entorno.idle();
        // Back hides the chat fragment rather than removing it.
        assertTrue(casa.getSupportFragmentManager().findFragmentById(R.id.contenedorChat).isHidden());
    }
}
