/*
 * Robolectric tests of the passenger's start screen Inicio: which home it asks for from the stored
 * login type, email sign-in and its error messages, password recovery answered by the local
 * server, and the buttons that open the driver's sign-in and passenger registration. Each test
 * drives real views by id and checks the next screen the app asks Android to start.
 */
package com.pelnevex.apolo_taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import modelo.DataBaseLocal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /**
     * Entorno.preparar resets the app's static fields, Firebase auth and database, and grants
     * location and call permissions, so every test starts as a fresh install pointed at the local
     * server.
     */
    @Before
    public void preparar() throws Exception {
        Entorno.preparar();
    }

    /**
     * setup() runs create, start and resume, so any screen Inicio requests in those steps is
     * already queued when this returns.
     */
    private static Inicio iniciar() {
        return Robolectric.buildActivity(Inicio.class).setup().get();
    }

    /**
     * In these tests the first stored value is 1 for a passenger and 2 for a driver.
     */
    private static int[] tipoGuardado() {
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        int[] tipo = db.getTipo();
        db.cerrar();
        return tipo;
    }

    /**
     * Idling the main looper lets Firebase's answer and any screen request land before the caller
     * checks them.
     */
    private static void entrar(Inicio inicio, String email, String clave) {
        ((EditText) inicio.findViewById(R.id.email)).setText(email);
        ((EditText) inicio.findViewById(R.id.password)).setText(clave);
        inicio.findViewById(R.id.btnEntrar).performClick();
        Entorno.idle();
    }

    @Test
    public void abreLaCasaSegunElTipoGuardado() throws Exception {
        Inicio inicio = iniciar();
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.scrollLogin).getVisibility());
        assertNull(Entorno.siguienteNombre());

        // crearTaxista leaves nobody signed in, so the driver signs in here and type 2 is stored,
        // as an earlier driver session would leave it; a second Inicio must then ask for the
        // driver's home.
        Entorno.crearTaxista("7", "secreta1", 1);
        FirebaseAuth.getInstance().signInWithEmailAndPassword("7@apolotaxi.com", "secreta1");
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        db.tipoLogin(2, 1);
        db.cerrar();
        iniciar();
        assertEquals(HomePrincipalTaxista.class.getName(), Entorno.siguienteNombre());
    }

    @Test
    public void elClienteEntraConSuCorreoYClave() throws Exception {
        Entorno.crearCliente("ana@correo.com", "secreta1");
        // The typed address differs in case and has a trailing space, yet the sign-in must still
        // succeed.
        entrar(iniciar(), "Ana@correo.com ", "secreta1");

        assertEquals(HomePrincipalCliente.class.getName(), Entorno.siguienteNombre());
        assertArrayEquals(new int[]{1, 1}, tipoGuardado());
    }

    @Test
    public void camposVaciosYCredencialesMalasSeSenalan() throws Exception {
        Inicio inicio = iniciar();
        entrar(inicio, "", "");
        assertEquals(inicio.getString(R.string.error_field_required), ((EditText) inicio.findViewById(R.id.email)).getError().toString());
        assertEquals(inicio.getString(R.string.error_field_required), ((EditText) inicio.findViewById(R.id.password)).getError().toString());

        // The same screen is reused, so lblError holds the message of the latest attempt only.
        Entorno.crearCliente("ana@correo.com", "secreta1");
        entrar(inicio, "ana@correo.com", "otra-clave");
        assertEquals("La clave es incorrecta.", ((TextView) inicio.findViewById(R.id.lblError)).getText().toString());
        entrar(inicio, "nadie@correo.com", "secreta1");
        assertEquals("Por favor verifique. Email no registrado.", ((TextView) inicio.findViewById(R.id.lblError)).getText().toString());

        // A driver's account has no passenger profile, so it may not enter here.
        Entorno.crearTaxista("8", "secreta1", 1);
        entrar(inicio, "8@apolotaxi.com", "secreta1");
        assertEquals("Esta cuenta no es de cliente.", ((TextView) inicio.findViewById(R.id.lblError)).getText().toString());
        // Besides the message, the rejected account must be left signed out with no home
        // requested.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(Entorno.siguienteNombre());
    }

    /**
     * Entorno.esperar idles the main looper for up to ten seconds until the message is filled and
     * no longer the waiting text starting with "Espere". The dialog is then closed, so the next
     * call finds a new one through getLatestDialog.
     */
    private static String recuperar(Inicio inicio, String email) throws Exception {
        inicio.findViewById(R.id.lblRecuperarClave).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.txtEmail)).setText(email);
        dialogo.findViewById(R.id.btnAceptar).performClick();
        final TextView mensaje = (TextView) dialogo.findViewById(R.id.lblMensaje);
        final Button cerrar = (Button) dialogo.findViewById(R.id.btnCerrar);
        Entorno.esperar(() -> !mensaje.getText().toString().startsWith("Espere") && mensaje.getText().length() > 0);
        String respuesta = mensaje.getText().toString();
        cerrar.performClick();
        return respuesta;
    }

    @Test
    public void recuperarClaveMuestraLaRespuestaDelServidor() throws Exception {
        // The plus sign must reach the server and come back intact in the message.
        Entorno.crearCliente("ana+taxi@correo.com", "secreta1");
        Inicio inicio = iniciar();
        assertEquals("Se ha enviado a ana+taxi@correo.com un correo con las instrucciones para recuperar su clave.", recuperar(inicio, "ana+taxi@correo.com"));
        assertEquals("El correo otro@correo.com no está registrado.", recuperar(inicio, "otro@correo.com"));
    }

    @Test
    public void elSelectorDeModoYElRegistroAbrenSusPantallas() {
        // Item 1 of the mode selector requests the driver's sign-in; Entorno.siguiente fails
        // unless that is the next requested screen.
        Inicio inicio = iniciar();
        ((Spinner) inicio.findViewById(R.id.spinnerModo)).setSelection(1);
        Entorno.idle();
        LoginActivityTaxista login = Entorno.siguiente(LoginActivityTaxista.class);

        // From the driver's sign-in, back returns to the passenger's start screen.
        login.onBackPressed();
        inicio = Entorno.siguiente(Inicio.class);
        inicio.findViewById(R.id.btn_registrarse).performClick();
        assertEquals(RegistroActivityCliente.class.getName(), Entorno.siguienteNombre());
    }
}
