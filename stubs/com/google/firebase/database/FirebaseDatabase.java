// Stand-in for Firebase Realtime Database (not served here, and its server can't be had): one
// in-memory tree per process, shared by every reference, with the listeners fired on the main
// thread after each change. The tree starts from firebase-semilla.json, what the company's admin
// enters. Values are stored as Firebase stores them: maps, Long, Double, String, Boolean.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseDatabase {
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(DeserializationFeature.ACCEPT_FLOAT_AS_INT)
            .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .build();
    private static final String CARACTERES = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase instancia;

    private final Map<String, Object> raiz = new HashMap<>();
    private final List<Escucha> escuchas = new ArrayList<>();
    private final Handler principal = new Handler(Looper.getMainLooper());
    private final Random azar = new Random();
    private long ultimoPush;
    private final int[] ultimosAzar = new int[12];

    public static synchronized FirebaseDatabase getInstance() {
        if (instancia == null) {
            instancia = new FirebaseDatabase();
            instancia.sembrar();
        }
        return instancia;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    public void goOnline() {
        // .info/connected is kept as a plain node of the tree, so a read of the root also holds
        // .info, which Firebase keeps out of the data.
        escribir(Arrays.asList(".info", "connected"), true);
    }

    public void goOffline() {
        escribir(Arrays.asList(".info", "connected"), false);
    }

    private void sembrar() {
        try (InputStream semilla = FirebaseDatabase.class.getResourceAsStream("/firebase-semilla.json")) {
            if (semilla != null) {
                raiz.putAll((Map<String, Object>) normalizar(MAPPER.readValue(semilla, Map.class)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("firebase-semilla.json", e);
        }
        goOnline();
    }

    /** Push ids: 8 characters of time, then 12 random ones counted up within the same millisecond. */
    synchronized String nuevaClave() {
        long ahora = System.currentTimeMillis();
        if (ahora == ultimoPush) {
            int i = 11;
            while (i >= 0 && ultimosAzar[i] == 63) {
                ultimosAzar[i--] = 0;
            }
            ultimosAzar[Math.max(i, 0)]++;
        } else {
            for (int i = 0; i < 12; i++) {
                ultimosAzar[i] = azar.nextInt(64);
            }
        }
        ultimoPush = ahora;
        char[] clave = new char[20];
        for (int i = 7; i >= 0; i--) {
            clave[i] = CARACTERES.charAt((int) (ahora % 64));
            ahora /= 64;
        }
        for (int i = 0; i < 12; i++) {
            clave[8 + i] = CARACTERES.charAt(ultimosAzar[i]);
        }
        return new String(clave);
    }

    synchronized Object leer(List<String> ruta) {
        Object nodo = raiz;
        for (String parte : ruta) {
            if (!(nodo instanceof Map)) {
                return null;
            }
            nodo = ((Map<?, ?>) nodo).get(parte);
        }
        return copiar(nodo);
    }

    void escribir(List<String> ruta, Object valor) {
        Map<String, Object> cambios = new HashMap<>();
        cambios.put("", valor);
        actualizar(ruta, cambios);
    }

    /** Writes every entry (its key a relative path) under ruta, then tells the listeners once. */
    synchronized void actualizar(List<String> ruta, Map<String, Object> cambios) {
        long ahora = System.currentTimeMillis();
        // Entries are applied in the map's order with no check for one path lying inside another,
        // which Firebase refuses with a DatabaseException.
        for (Map.Entry<String, Object> cambio : cambios.entrySet()) {
            List<String> destino = new ArrayList<>(ruta);
            for (String parte : cambio.getKey().split("/")) {
                if (!parte.isEmpty()) {
                    destino.add(parte);
                }
            }
            poner(destino, normalizar(cambio.getValue(), ahora));
        }
        for (Escucha escucha : new ArrayList<>(escuchas)) {
            if (relacionadas(escucha.query.ruta, ruta)) {
                escucha.avisar(false);
            }
        }
    }

    private void poner(List<String> ruta, Object valor) {
        if (ruta.isEmpty()) {
            raiz.clear();
            if (valor instanceof Map) {
                raiz.putAll((Map<String, Object>) valor);
            }
            return;
        }
        List<Map<String, Object>> camino = new ArrayList<>();
        Map<String, Object> nodo = raiz;
        for (String parte : ruta.subList(0, ruta.size() - 1)) {
            camino.add(nodo);
            Object hijo = nodo.get(parte);
            if (!(hijo instanceof Map)) {
                if (valor == null) {
                    return;
                }
                hijo = new HashMap<String, Object>();
                nodo.put(parte, hijo);
            }
            nodo = (Map<String, Object>) hijo;
        }
        String ultima = ruta.get(ruta.size() - 1);
        if (valor == null) {
            nodo.remove(ultima);
            // Firebase keeps no empty node: empty parents go too.
            for (int i = camino.size() - 1; i >= 0 && nodo.isEmpty(); i--) {
                camino.get(i).remove(ruta.get(i));
                nodo = camino.get(i);
            }
        } else {
            nodo.put(ultima, valor);
        }
    }

    private static boolean relacionadas(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    synchronized void agregar(Escucha escucha) {
        if (!escucha.unaVez) {
            escuchas.add(escucha);
        }
        escucha.avisar(true);
    }

    synchronized void quitar(List<String> ruta, Object listener) {
        for (Escucha escucha : new ArrayList<>(escuchas)) {
            if (escucha.query.ruta.equals(ruta) && escucha.listener == listener) {
                escuchas.remove(escucha);
            }
        }
    }

    synchronized boolean activa(Escucha escucha) {
        return escucha.unaVez || escuchas.contains(escucha);
    }

    void enPrincipal(final Escucha escucha, final Runnable evento) {
        principal.post(new Runnable() {
            @Override
            public void run() {
                if (activa(escucha)) {
                    evento.run();
                }
            }
        });
    }

    static Object normalizar(Object valor) {
        return normalizar(valor, System.currentTimeMillis());
    }

    /** Turns a value into what Firebase stores: POJOs through their getters, numbers as Long or Double. */
    private static Object normalizar(Object valor, long ahora) {
        if (valor == null || valor instanceof String || valor instanceof Boolean) {
            return valor;
        }
        if (valor instanceof Number) {
            double numero = ((Number) valor).doubleValue();
            if (valor instanceof Long || valor instanceof Integer || valor instanceof Short || valor instanceof Byte) {
                return ((Number) valor).longValue();
            }
            return numero == Math.rint(numero) && Math.abs(numero) < 9e15 ? (Object) (long) numero : (Object) numero;
        }
        // The placeholder becomes this device's clock at the write, where Firebase puts the
        // server's time.
        if (valor.equals(ServerValue.TIMESTAMP)) {
            return ahora;
        }
        if (!(valor instanceof Map)) {
            // POJOs go through Jackson here, so Firebase's own annotations such as @Exclude and
            // @PropertyName don't change the stored keys. A List or an enum can't become a Map, so
            // writing one throws IllegalArgumentException, while Firebase stores a List under keys
            // 0, 1, 2… and an enum as its name.
            valor = MAPPER.convertValue(valor, Map.class);
        }
        Map<String, Object> mapa = new HashMap<>();
        for (Map.Entry<?, ?> entrada : ((Map<?, ?>) valor).entrySet()) {
            Object hijo = normalizar(entrada.getValue(), ahora);
            if (hijo != null) {
                mapa.put(String.valueOf(entrada.getKey()), hijo);
            }
        }
        return mapa.isEmpty() ? null : mapa;
    }

    static Object copiar(Object valor) {
        if (!(valor instanceof Map)) {
            return valor;
        }
        Map<String, Object> copia = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entrada : ((Map<String, Object>) valor).entrySet()) {
            copia.put(entrada.getKey(), copiar(entrada.getValue()));
        }
        return copia;
    }

    /** A listener registered on a query, with what it was last told. */
    static final class Escucha {
        final Query query;
        final Object listener;
        final boolean unaVez;
        private Object anterior;
        private Map<String, Object> hijosAnteriores = new LinkedHashMap<>();

        Escucha(Query query, Object listener, boolean unaVez) {
            this.query = query;
            this.listener = listener;
            this.unaVez = unaVez;
        }

        void avisar(boolean primera) {
            final DataSnapshot actual = query.foto();
            FirebaseDatabase db = query.db;
            if (listener instanceof ValueEventListener) {
                if (primera || !igual(anterior, actual.getValue())) {
                    anterior = actual.getValue();
                    db.enPrincipal(this, new Runnable() {
                        @Override
                        public void run() {
                            ((ValueEventListener) listener).onDataChange(actual);
                        }
                    });
                }
                return;
            }
            // onChildMoved is never called here, while Firebase calls it when a child's place in
            // the query order changes.
            final ChildEventListener hijos = (ChildEventListener) listener;
            Map<String, Object> nuevos = new LinkedHashMap<>();
            for (DataSnapshot hijo : actual.getChildren()) {
                nuevos.put(hijo.getKey(), hijo.getValue());
            }
            for (final Map.Entry<String, Object> viejo : hijosAnteriores.entrySet()) {
                if (!nuevos.containsKey(viejo.getKey())) {
                    db.enPrincipal(this, new Runnable() {
                        @Override
                        public void run() {
                            hijos.onChildRemoved(new DataSnapshot(viejo.getKey(), viejo.getValue(), false));
                        }
                    });
                }
            }
            String previo = null;
            for (final Map.Entry<String, Object> nuevo : nuevos.entrySet()) {
                final boolean existia = hijosAnteriores.containsKey(nuevo.getKey());
                final String anteriorClave = previo;
                if (!existia || !igual(hijosAnteriores.get(nuevo.getKey()), nuevo.getValue())) {
                    db.enPrincipal(this, new Runnable() {
                        @Override
                        public void run() {
                            DataSnapshot foto = new DataSnapshot(nuevo.getKey(), nuevo.getValue(), false);
                            if (existia) {
                                hijos.onChildChanged(foto, anteriorClave);
                            } else {
                                hijos.onChildAdded(foto, anteriorClave);
                            }
                        }
                    });
                }
                previo = nuevo.getKey();
            }
            hijosAnteriores = nuevos;
        }

        private static boolean igual(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
