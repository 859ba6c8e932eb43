// Stand-in for Firebase Auth (a sign-in service, not served here): a sign-in failure.
package com.google.firebase.auth;

public class FirebaseAuthException extends com.google.firebase.FirebaseException {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
