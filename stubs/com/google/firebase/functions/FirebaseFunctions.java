// Stand-in for Firebase Cloud Functions (not served by the registry): callables answered in process
// by HttpsCallableReference, one plain stand-in per function name the app calls.
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
