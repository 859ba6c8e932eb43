package com.pelnevex.apolo_taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import modelo.DataBaseLocal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    @Before
    public void preparar() throws Exception {
        Entorno.preparar();
    }

    private static Inicio iniciar() {
        return Robolectric.buildActivity(Inicio.class).setup().get();
    }

    @Test
    public void sinSesionMuestraElIngresoDelCliente() {
        Inicio inicio = iniciar();
        assertEquals(View.VISIBLE, inicio.findViewById(R.id.scrollLogin).getVisibility());
        assertNull(shadowOf(inicio).getNextStartedActivity());
    }

    @Test
    public void conSesionAbreLaCasaDelTipoGuardado() throws Exception {
        Entorno.crearCliente("ana@correo.com", "secreta1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@correo.com", "secreta1");
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        db.tipoLogin(2, 1);
        db.cerrar();

        Intent siguiente = shadowOf(iniciar()).getNextStartedActivity();
        assertEquals(HomePrincipalTaxista.class.getName(), siguiente.getComponent().getClassName());
    }
}
