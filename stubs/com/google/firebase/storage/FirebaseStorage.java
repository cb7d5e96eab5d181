// Stand-in for Firebase Storage (not served by the registry): objects are files under one folder, set
// by the system property bthr.storage.dir, else env BTHR_STORAGE_DIR, else <java.io.tmpdir>/bthr-storage.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    public StorageReference getReference(String location) {
        return getReference().child(location);
    }

    static File folder() {
        String dir = System.getProperty("bthr.storage.dir");
        if (dir == null) dir = System.getenv("BTHR_STORAGE_DIR");
        return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "bthr-storage");
    }
}
