// Stand-in for Firebase Realtime Database (not served here): a read-only copy of a value, mapped
// to the app's classes by getters and setters through Jackson with Firebase's number rules.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object valor;
    private final boolean ordenado;

    DataSnapshot(String key, Object valor, boolean ordenado) {
        this.key = key;
        this.valor = valor;
        this.ordenado = ordenado;
    }

    public String getKey() {
        return key;
    }

    /**
     * Children keyed 0, 1, 2… stay a Map here, where Firebase hands back such array-like nodes as
     * a List.
     */
    public Object getValue() {
        return valor;
    }

    public <T> T getValue(Class<T> valueType) {
        // A value that doesn't fit the class throws Jackson's IllegalArgumentException here, where
        // Firebase throws DatabaseException.
        return valor == null ? null : FirebaseDatabase.MAPPER.convertValue(valor, valueType);
    }

    public DataSnapshot child(String path) {
        Object hijo = valor;
        for (String parte : path.split("/")) {
            hijo = hijo instanceof Map ? ((Map<?, ?>) hijo).get(parte) : null;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), hijo, false);
    }

    public long getChildrenCount() {
        return valor instanceof Map ? ((Map<?, ?>) valor).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> hijos = new ArrayList<>();
        if (valor instanceof Map) {
            for (Map.Entry<String, Object> hijo : ((Map<String, Object>) valor).entrySet()) {
                hijos.add(new DataSnapshot(hijo.getKey(), hijo.getValue(), false));
            }
        }
        if (!ordenado) {
            Collections.sort(hijos, new Comparator<DataSnapshot>() {
                @Override
                public int compare(DataSnapshot a, DataSnapshot b) {
                    return Query.compararClaves(a.key, b.key);
                }
            });
        }
        return hijos;
    }
}
