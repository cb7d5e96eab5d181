// Stand-in for Firebase Auth (not served by the registry): the e-mail address already belongs to an
// account (taken on sign-up, or an account of another provider on sign-in).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    private final String email;

    public FirebaseAuthUserCollisionException(String errorCode, String message, String email) {
        super(errorCode, message);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
