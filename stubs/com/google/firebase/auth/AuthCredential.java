// Stand-in for Firebase Auth (not served by the registry): a provider's token; the FirebaseAuth
// stand-in reads the token as the e-mail address (or id) of the account it signs in.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String token;

    AuthCredential(String provider, String token) {
        this.provider = provider;
        this.token = token;
    }
}
