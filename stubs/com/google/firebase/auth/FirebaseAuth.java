// Stand-in for Firebase Auth (a sign-in service, not served here): accounts kept in memory for the
// process, with the failures Firebase gives as its exception types. Tasks are real play-services
// Tasks.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instancia;
    private final Map<String, FirebaseUser> cuentas = new HashMap<>();
    private FirebaseUser actual;

    /**
     * Built on first use with nothing to configure, while Firebase needs a FirebaseApp initialized
     * first and throws IllegalStateException without one.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instancia == null) {
            instancia = new FirebaseAuth();
        }
        return instancia;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return actual;
    }

    public synchronized void signOut() {
        actual = null;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String clave = email.trim().toLowerCase();
        if (!clave.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The email address is badly formatted."));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("The given password is invalid."));
        }
        if (cuentas.containsKey(clave)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        }
        FirebaseUser usuario = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), clave, password);
        cuentas.put(clave, usuario);
        return entrar(usuario);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser usuario = cuentas.get(email.trim().toLowerCase());
        if (usuario == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier."));
        }
        if (!usuario.clave.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid."));
        }
        return entrar(usuario);
    }

    public synchronized Task<ProviderQueryResult> fetchProvidersForEmail(String email) {
        final List<String> proveedores = cuentas.containsKey(email.trim().toLowerCase())
                ? Collections.singletonList("password") : Collections.<String>emptyList();
        return Tasks.<ProviderQueryResult>forResult(new ProviderQueryResult() {
            @Override
            public List<String> getProviders() {
                return proveedores;
            }
        });
    }

    synchronized void borrar(FirebaseUser usuario) {
        cuentas.remove(usuario.getEmail());
        if (actual == usuario) {
            actual = null;
        }
    }

    private Task<AuthResult> entrar(final FirebaseUser usuario) {
        actual = usuario;
        // Tasks.forResult and Tasks.forException give tasks that are already complete, so outcomes
        // are ready at once, while Firebase Auth completes its tasks only after a server round
        // trip.
        return Tasks.<AuthResult>forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return usuario;
            }
        });
    }
}
