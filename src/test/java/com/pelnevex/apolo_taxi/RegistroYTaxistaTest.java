/*
 * Robolectric tests of sign-up and driver sign-in: passenger registration stores the profile and
 * opens the passenger's home, a passenger can request a taxi before any location fix, driver
 * registration stays inactive and refuses a unit already taken, and driver sign-in by unit number
 * depends on password, registration and active state. Results are read back from Firebase, the
 * current user, dialogs and the next requested screen.
 */
package com.pelnevex.apolo_taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistroYTaxistaTest {

    @Before
    public void preparar() throws Exception {
        Entorno.preparar();
    }

    private static void escribir(Activity pantalla, int id, String texto) {
        ((EditText) pantalla.findViewById(id)).setText(texto);
    }

    private static String texto(Activity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    /**
     * Reaches the driver's sign-in as a user does: a new Inicio, item 1 of the mode selector, then
     * the screen built from the intent it requested.
     */
    private static LoginActivityTaxista loginTaxista() {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        ((Spinner) inicio.findViewById(R.id.spinnerModo)).setSelection(1);
        Entorno.idle();
        return Entorno.siguiente(LoginActivityTaxista.class);
    }

    @Test
    public void registroDeClienteGuardaElPerfilYAbreSuCasa() {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        inicio.findViewById(R.id.btn_registrarse).performClick();
        RegistroActivityCliente registro = Entorno.siguiente(RegistroActivityCliente.class);
        escribir(registro, R.id.txtNombre, "Ana");
        escribir(registro, R.id.txtApellido, "Pérez");
        escribir(registro, R.id.txtEmail, "ana@correo.com");
        escribir(registro, R.id.txtTelefono, "809-555-1234");
        escribir(registro, R.id.txtClave, "secreta1");
        escribir(registro, R.id.txtClaveConfirmar, "secreta1");
        registro.findViewById(R.id.btnRegistrarme).performClick();
        Entorno.idle();

        // The new account stays signed in, and its uid locates the profile at clientes/<uid>.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Map<?, ?> perfil = (Map<?, ?>) Entorno.leer("clientes/" + user.getUid());
        assertEquals("Ana", perfil.get("nombre"));
        assertEquals("apolotaxi", perfil.get("empresa"));
        // Firebase returns whole numbers as Long, so the creation date must be stored as a number.
        assertTrue(perfil.get("fechaDeCreacion") instanceof Long);
        // The display name joins the typed first and last names with a space.
        assertEquals("Ana Pérez", user.getDisplayName());
        assertEquals(HomePrincipalCliente.class.getName(), Entorno.siguienteNombre());
    }

    @Test
    public void sinUbicacionAunElClientePide() throws Exception {
        // The phone has no fix yet: the request starts from the centre of the map.
        Entorno.crearCliente("ana@correo.com", "secreta1");
        // Type 1 is stored as a passenger login, and FirebaseServicioClte starts between the
        // home's create and start; Entorno.ubicar is never called, so no location exists.
        HomePrincipalCliente casa = Entorno.abrirCasa("ana@correo.com", "secreta1", 1, HomePrincipalCliente.class, servicio.FirebaseServicioClte.class);
        android.view.View vista = HomePrincipalCliente.getFragmentMapaCliente().getView();
        vista.findViewById(R.id.imgViewPedir).performClick();
        Entorno.idle();
        assertEquals(android.view.View.VISIBLE, vista.findViewById(R.id.lyout_solicitud_clte).getVisibility());
    }

    @Test
    public void registroDeTaxistaQuedaPorActivarYNoRepiteUnidad() {
        LoginActivityTaxista login = loginTaxista();
        login.findViewById(R.id.btn_registrarseTaxista).performClick();
        RegistroActivityTaxista registro = Entorno.siguiente(RegistroActivityTaxista.class);
        escribir(registro, R.id.txtNombre, "Luis");
        escribir(registro, R.id.txtApellido, "Gómez");
        escribir(registro, R.id.txtUnidad, "15");
        escribir(registro, R.id.txtEmail, "luis@correo.com");
        escribir(registro, R.id.txtTelefono, "809-555-9876");
        escribir(registro, R.id.txtClave, "secreta1");
        escribir(registro, R.id.txtClaveConfirmar, "secreta1");
        escribir(registro, R.id.txtVehiculo, "Toyota");
        escribir(registro, R.id.txtModelo, "Corolla");
        escribir(registro, R.id.txtColor, "Blanco");
        escribir(registro, R.id.txtAnio, "2015");
        escribir(registro, R.id.txtPlaca, "A123456");
        registro.findViewById(R.id.btnRegistrarmeTaxista).performClick();
        Entorno.idle();

        // Registration adds one child under taxista; with a single entry, its only value is the
        // new profile.
        Map<?, ?> taxistas = (Map<?, ?>) Entorno.leer("taxista");
        assertEquals(1, taxistas.size());
        Map<?, ?> perfil = (Map<?, ?>) taxistas.values().iterator().next();
        // estado 0 is the state that ingresoDelTaxistaSegunSuEstado shows refused with the
        // administration message.
        assertEquals(15L, perfil.get("unidad"));
        assertEquals(0L, perfil.get("estado"));
        // The password is not kept as typed.
        assertEquals(control.EncriptCode.MD5("secreta1"), perfil.get("clave"));
        // Registering signs nobody in and shows a notice dialog instead of opening a home.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertTrue(aviso.isShowing());

        // The form still holds unit 15, so a second submission must be rejected and leave exactly
        // one driver stored.
        registro.findViewById(R.id.btnRegistrarmeTaxista).performClick();
        Entorno.idle();
        assertEquals("Lo sentimos la unidad ya esta siendo utilizado.", texto(registro, R.id.lblError));
        assertEquals(1, ((Map<?, ?>) Entorno.leer("taxista")).size());
    }

    private static void entrarTaxista(LoginActivityTaxista login, String unidad, String clave) {
        escribir(login, R.id.email, unidad);
        escribir(login, R.id.password, clave);
        login.findViewById(R.id.btnEntrarTaxista).performClick();
        Entorno.idle();
    }

    @Test
    public void ingresoDelTaxistaSegunSuEstado() throws Exception {
        // Unit 7 is active (estado 1) and unit 9 is not (estado 0), both with the same password.
        Entorno.crearTaxista("7", "secreta1", 1);
        Entorno.crearTaxista("9", "secreta1", 0);
        LoginActivityTaxista login = loginTaxista();

        entrarTaxista(login, "7", "mala-clave");
        assertEquals("La clave es incorrecta.", texto(login, R.id.lblError));
        entrarTaxista(login, "99", "secreta1");
        assertEquals("Por favor verifique. Unidad no registrada.", texto(login, R.id.lblError));

        entrarTaxista(login, "9", "secreta1");
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertEquals("Lo sentimos tiene que pasar por la administración para ser activado.",
                ((TextView) aviso.findViewById(R.id.lblMensaje)).getText().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Tapping accept on the dialog comes before the next attempt.
        aviso.findViewById(R.id.btnAceptar).performClick();

        // A leading space before the unit number must not stop an active driver from signing in
        // and reaching the driver's home.
        entrarTaxista(login, " 7", "secreta1");
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(HomePrincipalTaxista.class.getName(), Entorno.siguienteNombre());
    }
}
