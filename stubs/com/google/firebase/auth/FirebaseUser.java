// Stand-in for Firebase Auth (a sign-in service, not served here): an account of the in-memory list.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    final String clave;
    private String displayName;

    FirebaseUser(String uid, String email, String clave) {
        this.uid = uid;
        this.email = email;
        this.clave = clave;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The name is set at once and the returned task is already complete, while Firebase's task
     * completes only after the server answers.
     */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        displayName = request.displayName;
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        FirebaseAuth.getInstance().borrar(this);
        return Tasks.forResult(null);
    }
}
