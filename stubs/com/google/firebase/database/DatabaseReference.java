// Stand-in for Firebase Realtime Database (not served here): a location in the in-memory tree.
// Writes return real play-services Tasks.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> ruta) {
        super(db, ruta);
    }

    /**
     * Any characters are accepted, while Firebase throws DatabaseException for a path holding . #
     * $ [ or ].
     */
    public DatabaseReference child(String pathString) {
        List<String> hija = new ArrayList<>(ruta);
        for (String parte : pathString.split("/")) {
            if (!parte.isEmpty()) {
                hija.add(parte);
            }
        }
        return new DatabaseReference(db, hija);
    }

    public DatabaseReference push() {
        return child(db.nuevaClave());
    }

    public String getKey() {
        return ruta.isEmpty() ? null : ruta.get(ruta.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        db.escribir(ruta, value);
        return Tasks.forResult(null);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        db.actualizar(ruta, update);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
