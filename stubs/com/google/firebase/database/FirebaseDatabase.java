// Stand-in for Firebase Realtime Database (not served by the registry): the entry point to one
// in-memory JSON tree per process (kept in Tree), with no server behind it.
package com.google.firebase.database;

import java.util.ArrayList;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }
}
