// Stand-in for Firebase Auth (not served by the registry): one identity of an account (the account
// itself, "firebase", or a provider such as "google.com").
package com.google.firebase.auth;

public interface UserInfo {
    String getUid();

    String getProviderId();

    String getEmail();
}
