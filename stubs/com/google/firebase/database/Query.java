// Stand-in for Firebase Realtime Database (not served here): a location, optionally ordered by a
// child and filtered by equalTo / startAt, as Firebase orders values.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final List<String> ruta;
    private String orden;
    private Object igualA;
    private Object desde;
    private boolean filtraIgual;
    private boolean filtraDesde;

    Query(FirebaseDatabase db, List<String> ruta) {
        this.db = db;
        this.ruta = ruta;
    }

    /**
     * Each call copies and overwrites with none of Firebase's checks: calling orderByChild twice,
     * or mixing equalTo with startAt, throws in Firebase but is accepted here.
     */
    private Query copia() {
        Query query = new Query(db, ruta);
        query.orden = orden;
        query.igualA = igualA;
        query.desde = desde;
        query.filtraIgual = filtraIgual;
        query.filtraDesde = filtraDesde;
        return query;
    }

    public Query orderByChild(String path) {
        Query query = copia();
        query.orden = path;
        return query;
    }

    public Query equalTo(String value) {
        return igual(value);
    }

    public Query equalTo(double value) {
        return igual(value);
    }

    private Query igual(Object value) {
        Query query = copia();
        query.igualA = value;
        query.filtraIgual = true;
        return query;
    }

    public Query startAt(double value) {
        Query query = copia();
        query.desde = value;
        query.filtraDesde = true;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, ruta);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.agregar(new FirebaseDatabase.Escucha(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.agregar(new FirebaseDatabase.Escucha(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.agregar(new FirebaseDatabase.Escucha(this, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.quitar(ruta, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.quitar(ruta, listener);
    }

    /** The value here now, its children filtered and in query order. */
    DataSnapshot foto() {
        String clave = ruta.isEmpty() ? null : ruta.get(ruta.size() - 1);
        Object valor = db.leer(ruta);
        if (!(valor instanceof Map)) {
            return new DataSnapshot(clave, orden == null ? valor : null, true);
        }
        List<Map.Entry<String, Object>> hijos = new ArrayList<>(((Map<String, Object>) valor).entrySet());
        Collections.sort(hijos, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int porValor = orden == null ? 0 : compararValores(valorDeOrden(a.getValue()), valorDeOrden(b.getValue()));
                return porValor != 0 ? porValor : compararClaves(a.getKey(), b.getKey());
            }
        });
        Map<String, Object> resultado = new LinkedHashMap<>();
        for (Map.Entry<String, Object> hijo : hijos) {
            Object valorDeOrden = valorDeOrden(hijo.getValue());
            if ((!filtraIgual || compararValores(valorDeOrden, igualA) == 0)
                    && (!filtraDesde || compararValores(valorDeOrden, desde) >= 0)) {
                resultado.put(hijo.getKey(), hijo.getValue());
            }
        }
        return new DataSnapshot(clave, resultado.isEmpty() ? null : resultado, true);
    }

    private Object valorDeOrden(Object hijo) {
        if (orden == null) {
            return null;
        }
        // Only a direct child is looked up, so a nested path such as "a/b" finds nothing here,
        // though Firebase follows it.
        return hijo instanceof Map ? ((Map<?, ?>) hijo).get(orden) : null;
    }

    /** Firebase's order: null, false, true, numbers, strings, objects. */
    static int compararValores(Object a, Object b) {
        int tipo = Integer.compare(tipo(a), tipo(b));
        if (tipo != 0) {
            return tipo;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return 0;
    }

    private static int tipo(Object valor) {
        if (valor == null) {
            return 0;
        }
        if (valor instanceof Boolean) {
            return (Boolean) valor ? 2 : 1;
        }
        if (valor instanceof Number) {
            return 3;
        }
        return valor instanceof String ? 4 : 5;
    }

    /** Keys that read as 32-bit integers come first, in number order; then the others as text. */
    static int compararClaves(String a, String b) {
        Integer na = entero(a);
        Integer nb = entero(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (na != null || nb != null) {
            return na != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer entero(String clave) {
        try {
            return clave.matches("-?(0|[1-9][0-9]*)") ? Integer.valueOf(clave) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
