package com.pelnevex.apolo_taxi;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import local.ServidorLocal;

import modelo.DataBaseLocal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What every test of the app needs: the local web server with the settings pointing at it, a
 * fresh Firebase stand-in, and a way to wait for the main looper and the background tasks.
 */
public final class Entorno {

    private static Map<Field, Object> estadoInicial;
    private static final Locale IDIOMA = Locale.getDefault();

    /**
     * Starts the local server once, points the app at it, empties the stand-ins and gives the
     * app's static state its first values again, as a new process would have.
     */
    public static void preparar() throws Exception {
        restaurarEstatico();
        Locale.setDefault(IDIOMA);
        String base = ServidorLocal.iniciar(0);
        System.setProperty("apolo.url", base + "/apolo_horiental");
        System.setProperty("apolo.urlGoogle", base);
        vaciar(FirebaseDatabase.class, "instancia");
        vaciar(FirebaseAuth.class, "instancia");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    private static void restaurarEstatico() throws Exception {
        if (estadoInicial == null) {
            estadoInicial = new HashMap<>();
            ClassLoader cargador = Inicio.class.getClassLoader();
            for (String paquete : new String[]{"com/pelnevex/apolo_taxi", "servicio", "servidor", "control", "modelo", "adaptador"}) {
                for (URL url : Collections.list(cargador.getResources(paquete))) {
                    File[] archivos = new File(url.toURI()).listFiles();
                    if (url.getPath().contains("test-classes") || archivos == null) {
                        continue;
                    }
                    for (File archivo : archivos) {
                        if (archivo.getName().endsWith(".class")) {
                            String nombre = paquete.replace('/', '.') + "." + archivo.getName().replace(".class", "");
                            for (Field field : Class.forName(nombre, true, cargador).getDeclaredFields()) {
                                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                                    field.setAccessible(true);
                                    estadoInicial.put(field, field.get(null));
                                }
                            }
                        }
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> inicial : estadoInicial.entrySet()) {
            if (inicial.getValue() instanceof Map) {
                ((Map<?, ?>) inicial.getValue()).clear();
            }
            inicial.getKey().set(null, inicial.getValue());
        }
    }

    private static void vaciar(Class<?> clase, String campo) throws Exception {
        Field field = clase.getDeclaredField(campo);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The phone is set to Spanish (Spain), which writes numbers with a decimal comma. */
    public static void enEspanol() {
        Locale.setDefault(new Locale("es", "ES"));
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

    /** Opens the screen the app asked for last, as Android would. */
    public static <T extends Activity> T siguiente(Class<T> esperada) {
        return Robolectric.buildActivity(esperada, pedida(esperada)).setup().get();
    }

    private static Intent pedida(Class<? extends Activity> esperada) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(esperada.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Starts the service the app asked for last, as Android would. */
    public static <T extends Service> T servicio(Class<T> esperado) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(esperado.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(esperado, intent).create().startCommand(0, 1).get();
    }

    private static long reloj = System.currentTimeMillis();

    /** The device's GPS reports this position, a while after the previous one. */
    public static void ubicar(double lat, double lng) {
        reloj += 20000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(reloj);
        location.setElapsedRealtimeNanos(reloj * 1000000L);
        LocationManager gestor = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gestor).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(gestor).simulateLocation(location);
        idle();
    }

    public static String siguienteNombre() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value now at a path of the Firebase stand-in, as Firebase returns it. */
    public static Object leer(String ruta) {
        final Object[] valor = new Object[1];
        FirebaseDatabase.getInstance().getReference(ruta).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valor[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return valor[0];
    }

    /** Writes as another app (or the company's admin) would. */
    public static void escribir(String ruta, Object valor) {
        FirebaseDatabase.getInstance().getReference(ruta).setValue(valor);
        idle();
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

    /** A driver account "<unidad>@apolotaxi.com" with its profile in "taxista", signed out. */
    public static FirebaseUser crearTaxista(String unidad, String clave, int estado) throws Exception {
        FirebaseUser user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(unidad + "@apolotaxi.com", clave).getResult().getUser();
        Map<String, Object> perfil = new HashMap<>();
        perfil.put("id", user.getUid());
        perfil.put("unidad", Integer.parseInt(unidad));
        perfil.put("nombre", "Luis");
        perfil.put("apellido", "Gómez");
        perfil.put("telefono", "809-555-9876");
        perfil.put("empresa", "apolotaxi");
        perfil.put("estado", estado);
        perfil.put("tipoDeVehiculo", 1);
        perfil.put("vehiculo", "Toyota Corolla");
        FirebaseDatabase.getInstance().getReference("taxista").push().setValue(perfil);
        FirebaseAuth.getInstance().signOut();
        return user;
    }

    private static ActivityController<? extends Activity> abierta;

    /**
     * Signs in as the app's start screen would have it (login type stored), opens the home that
     * Inicio then asks for, and starts the service it asks for before its window is shown.
     */
    public static <T extends Activity> T abrirCasa(String email, String clave, int tipo, Class<T> casa,
                                                   Class<? extends Service> servicio) throws Exception {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, clave);
        DataBaseLocal db = new DataBaseLocal(RuntimeEnvironment.getApplication());
        db.abrir();
        db.tipoLogin(tipo, 1);
        db.cerrar();
        Robolectric.buildActivity(Inicio.class).setup();
        return mostrar(Robolectric.buildActivity(casa, pedida(casa)), servicio);
    }

    /** The home goes (a rotation, or back to Inicio) and is made anew in the same process. */
    public static <T extends Activity> T recrearCasa(Class<T> casa, Class<? extends Service> servicio) throws Exception {
        cerrarCasa();
        return mostrar(Robolectric.buildActivity(casa), servicio);
    }

    /** The home goes; its service stays. */
    public static void cerrarCasa() {
        abierta.pause().stop().destroy();
    }

    /** The phone turns: Android makes the open home anew from its saved state. */
    public static Activity girarCasa() throws Exception {
        abierta.recreate();
        tactil(abierta.get());
        idle();
        return abierta.get();
    }

    private static <T extends Activity> T mostrar(ActivityController<T> casa, Class<? extends Service> servicio) throws Exception {
        casa.create();
        servicio(servicio);
        casa.start().postCreate(null).resume().visible();
        tactil(casa.get());
        idle();
        abierta = casa;
        return casa.get();
    }

    /**
     * As on a phone: the window is in touch mode, and the screen's current focus is the view that
     * really holds it.
     */
    private static void tactil(final Activity pantalla) throws Exception {
        View decor = pantalla.getWindow().getDecorView();
        Object raiz = View.class.getMethod("getViewRootImpl").invoke(decor);
        Method modoTactil = raiz.getClass().getDeclaredMethod("ensureTouchModeLocally", boolean.class);
        modoTactil.setAccessible(true);
        modoTactil.invoke(raiz, true);
        shadowOf(pantalla).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
            @Override
            public void onGlobalFocusChanged(View antes, View ahora) {
                shadowOf(pantalla).setCurrentFocus(ahora);
            }
        });
    }

    /** The message of the dialog shown last. */
    public static String dialogo() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lblMensaje)).getText().toString();
    }

    /** Taps the accepting button of the dialog shown last. */
    public static void responderDialogo() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptar).performClick();
        idle();
    }
}
