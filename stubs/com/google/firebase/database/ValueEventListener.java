// Stand-in for Firebase Realtime Database (not served by the registry): callback of a one-shot read.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
