/*
 * Robolectric tests that drive the driver's home screen end to end. They play the passenger's side
 * by writing requests, personal offers, cancellations and chat messages straight into the
 * database, then check what the screen shows and what the app writes back. A trip's status climbs
 * from 2 on acceptance through 3, 4 and 5 with each press of the status button, to 6 when it ends;
 * 7 marks a relayed trip and 8 one cancelled by the passenger. The helpers build on one another:
 * pedido writes a request, tomarServicio gets one accepted, enServicio drives it to "Finalizar
 * Servicio", and viajeActivo plants a trip that recrearCasa then restores. Much state is read
 * through static getters on HomePrincipalTaxista, so each test first reopens the home in
 * abrirCasa.
 */
package com.pelnevex.apolo_taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import servicio.FirebaseServicioTaxista;

@RunWith(RobolectricTestRunner.class)
public class CasaTaxistaTest {

    /**
     * Pickup point that most tests use. The taxi starts at 18.474, -69.885, roughly 100 m away,
     * which is well inside the offer radius.
     */
    private static final LatLng PARQUE_COLON = new LatLng(18.4733, -69.8843);
    /**
     * Replaced by recrearCasa, so tests that restore a trip go on with the newest home.
     */
    private HomePrincipalTaxista casa;
    /**
     * Root view of the map fragment. Nearly every on-screen check and click goes through this view
     * rather than through the activity.
     */
    private View vista;
    private String taxistaId;
    private String clienteId;

    @Before
    public void abrirCasa() throws Exception {
        // Each test prepares the environment and places the device before anyone logs in. The
        // taxi's first published position therefore already comes from this fix.
        Entorno.preparar();
        Entorno.ubicar(18.474, -69.885);
        clienteId = Entorno.crearCliente("ana@correo.com", "secreta1").getUid();
        taxistaId = Entorno.crearTaxista("7", "secreta1", 1).getUid();
        casa = Entorno.abrirCasa("7@apolotaxi.com", "secreta1", 2, HomePrincipalTaxista.class, FirebaseServicioTaxista.class);
        // The fragment is reached through a static getter, so it has to be read after abrirCasa
        // has built the new home.
        vista = HomePrincipalTaxista.getFragmentMapaTaxista().getView();
    }

    /**
     * Clicks and then idles, so that work posted by the click has run before the caller asserts
     * anything.
     */
    private void clic(int id) {
        vista.findViewById(id).performClick();
        Entorno.idle();
    }

    /**
     * Also works for buttons such as btnEstado, since a Button is a TextView.
     */
    private String texto(int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    @Test
    public void enServicioPublicaSuPosicion() {
        // Moving the device should push a new position into ultimaPosicion and also move the
        // taxi's marker on the map.
        Entorno.ubicar(18.475, -69.886);
        Map<?, ?> posicion = (Map<?, ?>) Entorno.leer("ultimaPosicion/apolotaxi/" + taxistaId);
        assertNotNull(posicion);
        // The database hands back whole numbers as Long and decimals as Double. That is why estado
        // is compared with 1L and lat with a double.
        assertEquals(18.475, posicion.get("lat"));
        assertEquals(1L, posicion.get("estado"));
        assertEquals(new LatLng(18.475, -69.886), HomePrincipalTaxista.getGetMoTaxista().getPosition());
    }

    /** The passenger's app asks for a taxi at that point; returns the request's key. */
    private String pedido(double lat, double lng, Object fecha) {
        Map<String, Object> solicitud = new HashMap<>();
        solicitud.put("direccion", "Parque Colón");
        solicitud.put("ref", "Frente al parque");
        solicitud.put("empresa", "apolotaxi");
        solicitud.put("lat", lat);
        solicitud.put("lng", lng);
        solicitud.put("latDestino", 18.46);
        solicitud.put("lngDestino", -69.91);
        solicitud.put("direccionDestino", "Malecón");
        solicitud.put("tipoVehiculo", 1);
        solicitud.put("cantidadMini", 1);
        solicitud.put("sector", "Zona Colonial");
        solicitud.put("estado", 1);
        solicitud.put("idUsuario", clienteId);
        solicitud.put("fecha", fecha);
        // push() makes a new unique key under the company's requests. Its key is what callers use
        // to read the request's estado later.
        com.google.firebase.database.DatabaseReference ref = FirebaseDatabase.getInstance().getReference("solicitudes/apolotaxi").push();
        ref.setValue(solicitud);
        // Idle after the write so listeners in the app have received the request before the caller
        // looks at the screen.
        Entorno.idle();
        return ref.getKey();
    }

    private String pedidoCerca() {
        return pedido(PARQUE_COLON.latitude, PARQUE_COLON.longitude, ServerValue.TIMESTAMP);
    }

    private void esperarOferta() throws Exception {
        // The offer shows up asynchronously, after the service has received the request and
        // checked its distance. That is why this waits instead of asserting at once.
        Entorno.esperar(() -> vista.findViewById(R.id.lyout_nuevo_servicio).getVisibility() == View.VISIBLE);
    }

    /** A request near the taxi is offered and taken. */
    private String tomarServicio() throws Exception {
        String key = pedidoCerca();
        esperarOferta();
        clic(R.id.btnAceptarServicio);
        // Acceptance is complete only when the passenger panel appears. Returning any earlier
        // would let the following paso calls find the wrong button text.
        Entorno.esperar(() -> vista.findViewById(R.id.lyout_cliente_recibido).getVisibility() == View.VISIBLE);
        return key;
    }

    private Object estadoPublicado() {
        // Status that the driver publishes with the position: 1 means available, and 0 means
        // unavailable or logged out.
        return Entorno.leer("ultimaPosicion/apolotaxi/" + taxistaId + "/estado");
    }

    @Test
    public void noDisponibleDisponibleYSalir() {
        Entorno.ubicar(18.475, -69.886);
        // These menu items are clicked on the activity, not on the fragment view that clic uses,
        // so idle has to be called by hand.
        casa.findViewById(R.id.menuNoDisponible).performClick();
        Entorno.idle();
        assertEquals(0L, estadoPublicado());
        // A later position keeps the taxi unavailable.
        Entorno.ubicar(18.476, -69.887);
        assertEquals(0L, estadoPublicado());
        casa.findViewById(R.id.menuDisponible).performClick();
        Entorno.idle();
        assertEquals(1L, estadoPublicado());

        casa.findViewById(R.id.menuSalir).performClick();
        Entorno.idle();
        // Logging out first publishes status 0, then signs out of FirebaseAuth, and then starts
        // the login activity.
        assertEquals(0L, estadoPublicado());
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivityTaxista.class.getName(), Entorno.siguienteNombre());
    }

    @Test
    public void ofertaCercanaAceptada() throws Exception {
        String key = pedidoCerca();
        esperarOferta();
        assertEquals("Zona Colonial", texto(R.id.txtSector));
        clic(R.id.btnAceptarServicio);
        Entorno.esperar(() -> vista.findViewById(R.id.lyout_cliente_recibido).getVisibility() == View.VISIBLE);

        // Acceptance writes three things. It moves the request to estado 2, pushes one answer
        // under respuesta with the request key, the driver and the unit, and points both the
        // passenger's and the driver's actividades entry at the request.
        assertEquals(2L, Entorno.leer("solicitudes/apolotaxi/" + key + "/estado"));
        Map<?, ?> respuestas = (Map<?, ?>) Entorno.leer("respuesta/apolotaxi");
        // Only one answer exists at this point, so taking the first value of the map is enough.
        Map<?, ?> respuesta = (Map<?, ?>) respuestas.values().iterator().next();
        assertEquals(key, respuesta.get("id_solicitud"));
        assertEquals(taxistaId, respuesta.get("id_taxista"));
        assertEquals(7L, respuesta.get("unidad"));
        assertEquals(key, Entorno.leer("actividades/apolotaxi/" + clienteId + "/idSolicitud"));
        assertEquals(key, Entorno.leer("actividades/apolotaxi/" + taxistaId + "/idSolicitud"));
        assertEquals("Parque Colón. Frente al parque", texto(R.id.txtDireccion));
        assertEquals("Estoy aqui", texto(R.id.btnEstado));
        // The route to the passenger starts at the taxi.
        Entorno.esperar(() -> !casa.getmMap().getPolylines().isEmpty());
        // The first point of the route is the taxi's starting fix from abrirCasa, not the pickup.
        assertEquals(new LatLng(18.474, -69.885), casa.getmMap().getPolylines().get(0).getPoints().get(0));
    }

    @Test
    public void ofertaTomadaPorOtroTaxista() throws Exception {
        String key = pedidoCerca();
        esperarOferta();
        // Another driver answered first.
        Map<String, Object> otra = new HashMap<>();
        otra.put("id_solicitud", key);
        otra.put("id_taxista", "otro");
        otra.put("estado", 1);
        // The fixed key sorts before the keys that push() makes now. Ordered by key, this foreign
        // answer therefore counts as the first one, and the driver's own answer loses.
        Entorno.escribir("respuesta/apolotaxi/-0000primera", otra);
        clic(R.id.btnAceptarServicio);
        Entorno.esperar(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && "El servicio no esta disponible. Vuelva a esperar.".equals(Entorno.dialogo()));
        // Once the driver loses, the passenger panel stays hidden and only the notice dialog
        // remains.
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_cliente_recibido).getVisibility());
    }

    @Test
    public void ofertaBorradaAntesDeAceptar() throws Exception {
        String key = pedidoCerca();
        esperarOferta();
        // Writing null deletes the request. Accepting it afterwards has to hide the offer and
        // clear the static request id, rather than go ahead.
        Entorno.escribir("solicitudes/apolotaxi/" + key, null);
        clic(R.id.btnAceptarServicio);
        // The screen is freed for the next request.
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_nuevo_servicio).getVisibility());
        assertEquals(null, HomePrincipalTaxista.getIdSolicitud());
    }

    @Test
    public void conLaCasaMinimizadaLaOfertaSeNotifica() throws Exception {
        // As on a phone, the player can play the beep's file.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> beeps = new ArrayList<>();
        // Collects every MediaPlayer created from here on. The first one is taken to be the
        // offer's beep.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(player));
        // Pausing the activity by hand puts the home in the background before the request arrives.
        // The offer should then beep and post a notification that carries the sector.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(casa);
        pedidoCerca();
        esperarOferta();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beeps.get(0)).getState());
        android.app.NotificationManager avisos = (android.app.NotificationManager) casa.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.app.Notification aviso = shadowOf(avisos).getAllNotifications().get(0);
        assertEquals("Nuevo servicio", aviso.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Zona Colonial", aviso.extras.getString(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void ofertaRechazadaYFueraDeAlcance() throws Exception {
        pedidoCerca();
        esperarOferta();
        clic(R.id.btnRechazarServicio);
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_nuevo_servicio).getVisibility());

        // The airport is far beyond the configured 3 km: no offer.
        pedido(18.4297, -69.6689, ServerValue.TIMESTAMP);
        // A missing offer cannot be waited for by a condition. Instead the loop idles for 1.5 s in
        // 50 ms steps, so any offer would have had time to appear before the check.
        long fin = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < fin) {
            Entorno.idle();
            Thread.sleep(50);
        }
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_nuevo_servicio).getVisibility());
    }

    @Test
    public void ofertaSinRespuestaEnUnMinutoSeRetira() throws Exception {
        String key = pedidoCerca();
        esperarOferta();
        // Reads the fragment's countdown task by reflection. Its getTiempo value is then polled
        // until it reaches 1.
        final android.os.AsyncTask<?, ?, ?> cuenta = (android.os.AsyncTask<?, ?, ?>) CasaClienteTest.campo(
                HomePrincipalTaxista.getFragmentMapaTaxista(), "tiempoNuevoServicio");
        Entorno.esperar(() -> (Integer) cuenta.getClass().getMethod("getTiempo").invoke(cuenta) == 1);
        // The minute passes.
        cuenta.cancel(true);
        Entorno.esperar(() -> vista.findViewById(R.id.lyout_nuevo_servicio).getVisibility() == View.INVISIBLE);
        assertEquals(0L, Entorno.leer("notifiServicios/apolotaxi/" + key + "/" + taxistaId + "/estado"));
        assertEquals(null, HomePrincipalTaxista.getIdSolicitud());
    }

    /** The passenger's app offers its request at that point to this driver. */
    private void ofertaPersonal(String key, LatLng punto) {
        Map<String, Object> oferta = new HashMap<>();
        oferta.put("servicio_key", key);
        oferta.put("empresa", "apolotaxi");
        oferta.put("fecha", ServerValue.TIMESTAMP);
        oferta.put("lat", punto.latitude);
        oferta.put("lng", punto.longitude);
        Entorno.escribir("servPersonal/apolotaxi/" + taxistaId + "/" + key, oferta);
    }

    @Test
    public void ofertaPersonal() throws Exception {
        // On a phone in Spanish too, a personal offer from far away is not shown.
        Entorno.enEspanol();
        // A request one minute old, about 23 km away. Both it and its personal offer should be
        // ignored.
        String lejos = pedido(18.4297, -69.6689, System.currentTimeMillis() - 60000);
        ofertaPersonal(lejos, new LatLng(18.4297, -69.6689));
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_nuevo_servicio).getVisibility());
        // An earlier request is not offered by itself, only through the personal offer.
        String key = pedido(PARQUE_COLON.latitude, PARQUE_COLON.longitude, System.currentTimeMillis() - 60000);
        ofertaPersonal(key, PARQUE_COLON);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_nuevo_servicio).getVisibility());
        assertEquals(key, HomePrincipalTaxista.getIdSolicitud());
    }

    /** The threads of the offers' countdowns that still run (earlier tests' ones too). */
    private static java.util.List<Thread> cuentas() {
        java.util.List<Thread> hilos = new java.util.ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> hilo : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement paso : hilo.getValue()) {
                if (paso.getClassName().endsWith("TiempoNuevoServicio")) {
                    hilos.add(hilo.getKey());
                    break;
                }
            }
        }
        return hilos;
    }

    @Test
    public void ofertaPorSolicitudYPorOfertaPersonalAceptadaSigueEnCurso() throws Exception {
        // Countdowns still running from earlier tests are taken out later, so only the ones this
        // offer started get interrupted.
        java.util.List<Thread> anteriores = cuentas();
        // The passenger's app writes the request and its copy for this nearby driver.
        String key = pedidoCerca();
        ofertaPersonal(key, PARQUE_COLON);
        // Both reach the driver before he answers: the request also after its distance check.
        java.lang.reflect.Field distancia = FirebaseServicioTaxista.class.getDeclaredField("distanciaGoogleApiServer");
        distancia.setAccessible(true);
        Entorno.esperar(() -> distancia.get(null) != null
                && ((android.os.AsyncTask<?, ?, ?>) distancia.get(null)).getStatus() == android.os.AsyncTask.Status.FINISHED);
        esperarOferta();
        clic(R.id.btnAceptarServicio);
        Entorno.esperar(() -> vista.findViewById(R.id.lyout_cliente_recibido).getVisibility() == View.VISIBLE);
        paso("Estoy aqui", "Abordar");
        // A minute passes for every countdown of this offer still running.
        java.util.List<Thread> deEstaOferta = cuentas();
        // Removing the threads that existed before leaves only the countdowns started by this
        // offer.
        deEstaOferta.removeAll(anteriores);
        for (Thread hilo : deEstaOferta) {
            hilo.interrupt();
        }
        // Waits until none of the interrupted countdowns are alive. The trip taken in between must
        // keep its id, its "Abordar" button and estado 3.
        Entorno.esperar(() -> java.util.Collections.disjoint(cuentas(), deEstaOferta));
        Entorno.idle();
        assertEquals(key, HomePrincipalTaxista.getIdSolicitud());
        assertEquals("Abordar", texto(R.id.btnEstado));
        assertEquals(3L, estadoDe(key));
    }

    /**
     * Checks the current label before pressing, then waits for the next label. This keeps the
     * steps in the order the trip requires.
     */
    private void paso(String boton, String siguiente) throws Exception {
        assertEquals(boton, texto(R.id.btnEstado));
        clic(R.id.btnEstado);
        Entorno.esperar(() -> texto(R.id.btnEstado).equals(siguiente));
    }

    private Object estadoDe(String key) {
        return Entorno.leer("solicitudes/apolotaxi/" + key + "/estado");
    }

    @Test
    public void pasosDelViajeNavegacionYLlamada() throws Exception {
        String key = tomarServicio();
        // The device has Google Maps: navigation goes to the pickup first.
        android.content.Intent navegar = new android.content.Intent(android.content.Intent.ACTION_VIEW);
        navegar.setPackage("com.google.android.apps.maps");
        android.content.pm.ResolveInfo mapas = new android.content.pm.ResolveInfo();
        mapas.activityInfo = new android.content.pm.ActivityInfo();
        mapas.activityInfo.packageName = "com.google.android.apps.maps";
        mapas.activityInfo.name = "Navegacion";
        // Registers a maps activity for exactly this navigation intent. The package manager can
        // then resolve it, and the app's intent to the pickup point is recorded as started.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("google.navigation:q=18.4733,-69.8843&mode=d"))
                        .setPackage("com.google.android.apps.maps"), mapas);
        clic(R.id.btnGps);
        assertEquals("google.navigation:q=18.4733,-69.8843&mode=d", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        clic(R.id.btnMasOpciones);
        clic(R.id.lyoutIcollamarClte);
        // The call goes through a confirmation dialog. Once it is answered, an ACTION_CALL to the
        // passenger's number is started.
        Entorno.responderDialogo();
        android.content.Intent llamada = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:8095551234", llamada.getDataString());

        paso("Estoy aqui", "Abordar");
        assertEquals(3L, estadoDe(key));
        paso("Abordar", "Iniciar Servicio");
        assertEquals(4L, estadoDe(key));
        // From "Abordar" on, the address shown switches from the pickup to the request's
        // destination.
        assertEquals("Malecón", texto(R.id.txtDireccion));
        paso("Iniciar Servicio", "Finalizar Servicio");
        assertEquals(5L, estadoDe(key));
        // The stop button is shown only from estado 5, once the service has started.
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyoutParada).getVisibility());
    }

    /** Takes a request and drives it up to "Finalizar Servicio". */
    private String enServicio() throws Exception {
        String key = tomarServicio();
        paso("Estoy aqui", "Abordar");
        paso("Abordar", "Iniciar Servicio");
        paso("Iniciar Servicio", "Finalizar Servicio");
        return key;
    }

    @Test
    public void paradaFacturaYCalificacion() throws Exception {
        // A phone in Spanish writes numbers with a decimal comma.
        Entorno.enEspanol();
        String key = enServicio();
        // First press starts a stop and relabels the button "Continuar". The second press ends it
        // and writes one entry with a tiempo under paradas for the request.
        clic(R.id.btnParada);
        assertEquals("Continuar", texto(R.id.btnParada));
        clic(R.id.btnParada);
        assertEquals("Parada", texto(R.id.btnParada));
        Map<?, ?> paradas = (Map<?, ?>) Entorno.leer("paradas/apolotaxi/" + key);
        assertEquals(1, paradas.size());
        assertNotNull(((Map<?, ?>) paradas.values().iterator().next()).get("tiempo"));

        // The trip ends at the Malecón: 3.1 km, first tier of type 1 (20 a km plus 50) and one
        // stop at 25.
        Entorno.ubicar(18.46, -69.91);
        clic(R.id.btnEstado);
        Entorno.esperar(() -> Long.valueOf(6).equals(estadoDe(key)));
        // The end point is stored on the request as latTerminado when finishing moves it to estado
        // 6.
        assertEquals(18.46, Entorno.leer("solicitudes/apolotaxi/" + key + "/latTerminado"));
        Map<?, ?> facturas = (Map<?, ?>) Entorno.leer("factura/apolotaxi");
        Map<?, ?> factura = (Map<?, ?>) facturas.values().iterator().next();
        assertEquals(key, factura.get("solicitud_key"));
        // km is compared as a Number within 0.001 because it may come back as Long or Double. With
        // the Spanish locale this also shows the stored value stays a decimal number.
        assertEquals(3.1, ((Number) factura.get("km")).doubleValue(), 0.001);
        assertEquals(1L, factura.get("parada"));
        assertEquals(137L, factura.get("montoTotal"));
        Entorno.esperar(() -> texto(R.id.txtMontoTotal).equals("137"));
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyoutServicioFinalizado).getVisibility());
        assertEquals("1", texto(R.id.txtParadaRecorrida));

        // The screen order is confirm on the finished panel, then the rating panel, then the fifth
        // star, then a note, then send.
        clic(R.id.btnConfirmar);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyoutCalificacion).getVisibility());
        clic(R.id.imgEstrellaCal5);
        ((TextView) vista.findViewById(R.id.txtNotaCalificacion)).setText("Puntual");
        clic(R.id.btnEnviar);
        Map<?, ?> calificaciones = (Map<?, ?>) Entorno.leer("calificaciones/apolotaxi/taxista_a_cliente/" + clienteId);
        Map<?, ?> calificacion = (Map<?, ?>) calificaciones.values().iterator().next();
        assertEquals(5L, calificacion.get("calificacion"));
        assertEquals("Puntual", calificacion.get("comentario"));
        assertEquals(taxistaId, calificacion.get("id_taxista"));
        // Back to available, ready for the next request.
        assertEquals(1L, estadoPublicado());
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyoutServicioFinalizado).getVisibility());
        assertEquals("Estoy aqui", texto(R.id.btnEstado));
        pedido(18.4605, -69.9105, ServerValue.TIMESTAMP);
        esperarOferta();
    }

    @Test
    public void unViajeDeDiezKmSeFacturaUnaVez() throws Exception {
        String key = enServicio();
        // 10.0 km north of the pickup, where the first tier of type 1 ends.
        Entorno.ubicar(18.5632, -69.8843);
        clic(R.id.btnEstado);
        Entorno.esperar(() -> Long.valueOf(6).equals(estadoDe(key)) && texto(R.id.txtMontoTotal).equals("250"));
        // Exactly one invoice must exist after finishing at the tier's edge.
        assertEquals(1, ((Map<?, ?>) Entorno.leer("factura/apolotaxi")).size());
    }

    @Test
    public void relevoYCancelacionDelCliente() throws Exception {
        String key = tomarServicio();
        clic(R.id.btnMasOpciones);
        clic(R.id.lyoutIcoRelevo);
        assertEquals("Seguro que quiere relevar el servicio?", Entorno.dialogo());
        Entorno.responderDialogo();
        // Relaying moves the request to 7, sets the driver's idSolicitud to the string "0", and
        // hides the passenger panel.
        assertEquals(7L, estadoDe(key));
        assertEquals("0", Entorno.leer("actividades/apolotaxi/" + taxistaId + "/idSolicitud"));
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_cliente_recibido).getVisibility());

        // Another request is taken, and then the passenger cancels it.
        String otra = tomarServicio();
        Map<String, Object> cancelado = new HashMap<>();
        cancelado.put("estado", 8);
        // The passenger's side cancels by updating only estado to 8. The driver must see the
        // notice, be freed, and publish status 1 again.
        FirebaseDatabase.getInstance().getReference("solicitudes/apolotaxi/" + otra).updateChildren(cancelado);
        Entorno.idle();
        assertEquals("El cliente a cancelado el servicio.", Entorno.dialogo());
        Entorno.responderDialogo();
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_cliente_recibido).getVisibility());
        assertEquals("0", Entorno.leer("actividades/apolotaxi/" + taxistaId + "/idSolicitud"));
        assertEquals(1L, estadoPublicado());
    }

    @Test
    public void cancelacionEnServicioDetieneElReloj() throws Exception {
        String key = enServicio();
        Map<String, Object> cancelado = new HashMap<>();
        cancelado.put("estado", 8);
        FirebaseDatabase.getInstance().getReference("solicitudes/apolotaxi/" + key).updateChildren(cancelado);
        Entorno.idle();
        Entorno.responderDialogo();
        // The service's clock no longer runs.
        Thread.sleep(1500);
        Entorno.idle();
        assertEquals("00:00:00", texto(R.id.txtParada));
    }

    private void recrearCasa() throws Exception {
        // Rebuilds the home. The static fragment has to be read again, because the old view
        // belongs to the home that was replaced.
        casa = Entorno.recrearCasa(HomePrincipalTaxista.class, FirebaseServicioTaxista.class);
        vista = HomePrincipalTaxista.getFragmentMapaTaxista().getView();
    }

    /**
     * Copies a request written by pedido, with an old timestamp, and sets the given estado and the
     * stored end point. It deletes the original and rewrites the copy under the chosen key. It
     * then points the driver's actividades entry at that key, so the recreated home finds an open
     * trip.
     */
    private void viajeActivo(String key, int estado) {
        String guardado = pedido(PARQUE_COLON.latitude, PARQUE_COLON.longitude, System.currentTimeMillis() - 60000);
        Map<String, Object> solicitud = (Map<String, Object>) Entorno.leer("solicitudes/apolotaxi/" + guardado);
        solicitud.put("estado", estado);
        solicitud.put("latTerminado", 18.46);
        solicitud.put("lngTerminado", -69.91);
        Entorno.escribir("solicitudes/apolotaxi/" + guardado, null);
        Entorno.escribir("solicitudes/apolotaxi/" + key, solicitud);
        Map<String, Object> actividad = new HashMap<>();
        actividad.put("estadoSolicitud", 2);
        actividad.put("idSolicitud", key);
        Entorno.escribir("actividades/apolotaxi/" + taxistaId, actividad);
    }

    @Test
    public void restaurarUnViajeAlRecrearLaCasa() throws Exception {
        // Estado 3 means the driver has already arrived. The restored button must therefore offer
        // the next step, "Abordar".
        viajeActivo("s1", 3);
        recrearCasa();
        assertEquals("s1", HomePrincipalTaxista.getIdSolicitud());
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_cliente_recibido).getVisibility());
        assertEquals("Abordar", texto(R.id.btnEstado));
        paso("Abordar", "Iniciar Servicio");
        assertEquals(4L, estadoDe("s1"));
    }

    @Test
    public void restaurarUnViajeEnServicioYHacerUnaParada() throws Exception {
        // Estado 5 restores a running service, so stops can be taken right away.
        viajeActivo("s3", 5);
        recrearCasa();
        assertEquals("Finalizar Servicio", texto(R.id.btnEstado));
        clic(R.id.btnParada);
        assertEquals("Continuar", texto(R.id.btnParada));
        clic(R.id.btnParada);
        Map<?, ?> paradas = (Map<?, ?>) Entorno.leer("paradas/apolotaxi/s3");
        assertEquals(1, paradas.size());
        assertNotNull(((Map<?, ?>) paradas.values().iterator().next()).get("tiempo"));
    }

    @Test
    public void unViajeRestauradoYRelevadoNoVuelve() throws Exception {
        viajeActivo("s4", 3);
        recrearCasa();
        clic(R.id.btnMasOpciones);
        clic(R.id.lyoutIcoRelevo);
        Entorno.responderDialogo();
        assertEquals(7L, estadoDe("s4"));
        // Another driver takes the relayed trip: it stays off this driver's screen.
        Map<String, Object> tomado = new HashMap<>();
        tomado.put("estado", 2);
        // Another driver taking the relayed trip writes 2 again. This must not bring the trip back
        // to this driver's screen.
        FirebaseDatabase.getInstance().getReference("solicitudes/apolotaxi/s4").updateChildren(tomado);
        Entorno.idle();
        assertEquals(null, HomePrincipalTaxista.getIdSolicitud());
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_cliente_recibido).getVisibility());
    }

    @Test
    public void unMensajeTrasRecrearLaCasaEnViaje() throws Exception {
        String key = tomarServicio();
        // The home is made anew twice during the trip: only the last one hears the chat.
        recrearCasa();
        recrearCasa();
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_cliente_recibido).getVisibility());
        Map<String, Object> mensaje = new HashMap<>();
        mensaje.put("tipo", 1);
        mensaje.put("id", clienteId);
        mensaje.put("mensaje", "Ya bajo");
        mensaje.put("estado", 1);
        mensaje.put("fecha", ServerValue.TIMESTAMP);
        // A type 1 message from the passenger, under the trip's key, should open the chat screen.
        FirebaseDatabase.getInstance().getReference("mensajeria/apolotaxi/servicios/" + key).push().setValue(mensaje);
        Entorno.idle();
        assertEquals(ActivityChat.class.getName(), Entorno.siguienteNombre());
    }

    @Test
    public void restaurarUnViajeTerminadoMideHastaDondeTermino() throws Exception {
        viajeActivo("s2", 6);
        recrearCasa();
        // From the pickup to the stored end point, the Malecón: 3.1 km.
        Entorno.esperar(() -> texto(R.id.txtKmRecorrido).equals("3.1"));
    }

    @Test
    public void unaVersionNuevaLlevaALaTienda() {
        // Writing a version above the app's 1.0 should show the update dialog. Answering it opens
        // the store, and the dialog is still showing afterwards.
        Entorno.escribir("configuracion/apolotaxi/version", "2.0");
        assertEquals("Hay una nueva versión (2.0). Su versión es 1.0. Actualice para continuar.", Entorno.dialogo());
        Entorno.responderDialogo();
        assertEquals("market://details?id=com.pelnevex.apolo_taxi", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        // With the home closed, the service opens the store itself.
        Entorno.cerrarCasa();
        Entorno.escribir("configuracion/apolotaxi/version", "2.1");
        assertEquals("market://details?id=com.pelnevex.apolo_taxi", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
