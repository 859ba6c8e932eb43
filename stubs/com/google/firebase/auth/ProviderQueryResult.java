// Stand-in for Firebase Auth (a sign-in service, not served here): the sign-in methods of an email.
package com.google.firebase.auth;

import java.util.List;

public interface ProviderQueryResult {
    List<String> getProviders();
}
