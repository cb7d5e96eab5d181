// Stand-in for Firebase Auth (not served by the registry): when an account was made.
package com.google.firebase.auth;

public interface FirebaseUserMetadata {
    long getCreationTimestamp();
}
