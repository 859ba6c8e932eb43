package com.pelnevex.apolo_taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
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

import servicio.FirebaseServicioTaxista;

@RunWith(RobolectricTestRunner.class)
public class CasaTaxistaTest {

    private static final LatLng PARQUE_COLON = new LatLng(18.4733, -69.8843);
    private HomePrincipalTaxista casa;
    private View vista;
    private String taxistaId;
    private String clienteId;

    @Before
    public void abrirCasa() throws Exception {
        Entorno.preparar();
        Entorno.ubicar(18.474, -69.885);
        clienteId = Entorno.crearCliente("ana@correo.com", "secreta1").getUid();
        taxistaId = Entorno.crearTaxista("7", "secreta1", 1).getUid();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("7@apolotaxi.com", "secreta1");
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        db.tipoLogin(2, 1);
        db.cerrar();
        Robolectric.buildActivity(Inicio.class).setup();
        casa = Entorno.siguiente(HomePrincipalTaxista.class);
        Entorno.servicio(FirebaseServicioTaxista.class);
        Entorno.idle();
        vista = HomePrincipalTaxista.getFragmentMapaTaxista().getView();
        View campo = vista.findViewById(R.id.txtNotaCalificacion);
        campo.requestFocus();
        shadowOf(casa).setCurrentFocus(campo);
    }

    private void clic(int id) {
        vista.findViewById(id).performClick();
        Entorno.idle();
    }

    private String texto(int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    @Test
    public void enServicioPublicaSuPosicion() {
        Entorno.ubicar(18.475, -69.886);
        Map<?, ?> posicion = (Map<?, ?>) Entorno.leer("ultimaPosicion/apolotaxi/" + taxistaId);
        assertNotNull(posicion);
        assertEquals(18.475, posicion.get("lat"));
        assertEquals(1L, posicion.get("estado"));
        assertEquals(new LatLng(18.475, -69.886), HomePrincipalTaxista.getGetMoTaxista().getPosition());
    }

    /** The passenger's app asks for a taxi at that point; returns the request's key. */
    private String pedido(double lat, double lng, long fecha) {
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
        com.google.firebase.database.DatabaseReference ref = FirebaseDatabase.getInstance().getReference("solicitudes/apolotaxi").push();
        ref.setValue(solicitud);
        Entorno.idle();
        return ref.getKey();
    }

    private String pedidoCerca() {
        return pedido(PARQUE_COLON.latitude, PARQUE_COLON.longitude, System.currentTimeMillis() + 1000);
    }

    private void esperarOferta() throws Exception {
        Entorno.esperar(() -> vista.findViewById(R.id.lyout_nuevo_servicio).getVisibility() == View.VISIBLE);
    }

    /** A request near the taxi is offered and taken. */
    private String tomarServicio() throws Exception {
        String key = pedidoCerca();
        esperarOferta();
        clic(R.id.btnAceptarServicio);
        Entorno.esperar(() -> vista.findViewById(R.id.lyout_cliente_recibido).getVisibility() == View.VISIBLE);
        return key;
    }

    private static String dialogo() {
        return ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lblMensaje)).getText().toString();
    }

    private static void responderDialogo() {
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptar).performClick();
        Entorno.idle();
    }

    private Object estadoPublicado() {
        return Entorno.leer("ultimaPosicion/apolotaxi/" + taxistaId + "/estado");
    }

    @Test
    public void noDisponibleDisponibleYSalir() {
        Entorno.ubicar(18.475, -69.886);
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

        assertEquals(2L, Entorno.leer("solicitudes/apolotaxi/" + key + "/estado"));
        Map<?, ?> respuestas = (Map<?, ?>) Entorno.leer("respuesta/apolotaxi");
        Map<?, ?> respuesta = (Map<?, ?>) respuestas.values().iterator().next();
        assertEquals(key, respuesta.get("id_solicitud"));
        assertEquals(taxistaId, respuesta.get("id_taxista"));
        assertEquals(7L, respuesta.get("unidad"));
        assertEquals(key, Entorno.leer("actividades/apolotaxi/" + clienteId + "/idSolicitud"));
        assertEquals(key, Entorno.leer("actividades/apolotaxi/" + taxistaId + "/idSolicitud"));
        assertEquals("Parque Colón. Frente al parque", texto(R.id.txtDireccion));
        assertEquals("Estoy aqui", texto(R.id.btnEstado));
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
        Entorno.escribir("respuesta/apolotaxi/-0000primera", otra);
        clic(R.id.btnAceptarServicio);
        Entorno.esperar(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && "El servicio no esta disponible. Vuelva a esperar.".equals(dialogo()));
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_cliente_recibido).getVisibility());
    }

    @Test
    public void ofertaRechazadaYFueraDeAlcance() throws Exception {
        pedidoCerca();
        esperarOferta();
        clic(R.id.btnRechazarServicio);
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_nuevo_servicio).getVisibility());

        // The airport is far beyond the configured 3 km: no offer.
        pedido(18.4297, -69.6689, System.currentTimeMillis() + 1000);
        long fin = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < fin) {
            Entorno.idle();
            Thread.sleep(50);
        }
        assertEquals(View.INVISIBLE, vista.findViewById(R.id.lyout_nuevo_servicio).getVisibility());
    }

    @Test
    public void ofertaPersonal() throws Exception {
        // An earlier request is not offered by itself, only through the personal offer.
        String key = pedido(PARQUE_COLON.latitude, PARQUE_COLON.longitude, System.currentTimeMillis() - 60000);
        Map<String, Object> oferta = new HashMap<>();
        oferta.put("servicio_key", key);
        oferta.put("empresa", "apolotaxi");
        oferta.put("fecha", ServerValue.TIMESTAMP);
        oferta.put("lat", PARQUE_COLON.latitude);
        oferta.put("lng", PARQUE_COLON.longitude);
        Entorno.escribir("servPersonal/apolotaxi/" + taxistaId + "/" + key, oferta);
        assertEquals(View.VISIBLE, vista.findViewById(R.id.lyout_nuevo_servicio).getVisibility());
        assertEquals(key, HomePrincipalTaxista.getIdSolicitud());
    }
}
