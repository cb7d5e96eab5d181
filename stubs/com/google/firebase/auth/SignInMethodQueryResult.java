// Stand-in for Firebase Auth (not served by the registry): the providers an e-mail address signs in
// with ("password", "google.com", "facebook.com").
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {
    List<String> getSignInMethods();
}
