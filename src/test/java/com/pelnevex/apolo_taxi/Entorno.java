package com.pelnevex.apolo_taxi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import local.ServidorLocal;

/**
 * What every test of the app needs: the local web server with the settings pointing at it, a
 * fresh Firebase stand-in, and a way to wait for the main looper and the background tasks.
 */
public final class Entorno {

    /** Starts the local server once, points the app at it and empties the stand-ins. */
    public static void preparar() throws Exception {
        String base = ServidorLocal.iniciar(0);
        System.setProperty("apolo.url", base + "/apolo_horiental");
        System.setProperty("apolo.urlGoogle", base);
        vaciar(FirebaseDatabase.class, "instancia");
        vaciar(FirebaseAuth.class, "instancia");
    }

    private static void vaciar(Class<?> clase, String campo) throws Exception {
        Field field = clase.getDeclaredField(campo);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is posted to the main thread until the condition holds (background tasks too). */
    public static void esperar(Callable<Boolean> condicion) throws Exception {
        long limite = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.call()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("No se cumplió a tiempo");
            }
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A passenger account with its profile in "clientes/<uid>", signed out. */
    public static FirebaseUser crearCliente(String email, String clave) throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, clave).getResult().getUser();
        Map<String, Object> perfil = new HashMap<>();
        perfil.put("nombre", "Ana");
        perfil.put("apellido", "Pérez");
        perfil.put("telefono", "809-555-1234");
        perfil.put("email", email);
        perfil.put("empresa", "apolotaxi");
        FirebaseDatabase.getInstance().getReference("clientes").child(user.getUid()).setValue(perfil);
        FirebaseAuth.getInstance().signOut();
        return user;
    }
}
