// Stand-in for Firebase Realtime Database (not served by the registry): a location of the in-memory
// tree. Writes change the tree at once, fire the child listeners under it, and complete their Task on
// the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Tree.parse(path, pathString));
    }

    /** A child with a new unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return child(Tree.pushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return Tree.write(Collections.singletonMap(path, value));
    }

    /** Keys may be paths ("uid/seen"); a null value deletes that path. */
    public Task<Void> updateChildren(Map<String, ?> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : update.entrySet()) writes.put(Tree.parse(path, e.getKey()), e.getValue());
        return Tree.write(writes);
    }

    public void updateChildren(Map<String, ?> update, CompletionListener listener) {
        updateChildren(update).addOnCompleteListener(task -> listener.onComplete(
                task.isSuccessful() ? null : DatabaseError.fromException(task.getException()), this));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
