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
}
