// Stand-in for Firebase Realtime Database (not served by the registry): a read of one location of the
// in-memory tree, optionally ordered by a child, bounded by startAt/endAt and cut to the last n children. Reads and listener
// calls are delivered on the main looper, like the real SDK's callbacks.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final List<String> path;
    final String orderBy;
    final Integer limitLast;
    final String start;
    final String end;

    Query(List<String> path, String orderBy, Integer limitLast) {
        this(path, orderBy, limitLast, null, null);
    }

    Query(List<String> path, String orderBy, Integer limitLast, String start, String end) {
        this.path = path;
        this.orderBy = orderBy;
        this.limitLast = limitLast;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, limitLast, start, end);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderBy, limit, start, end);
    }

    /** Inclusive lower bound on the ordered child's value, compared as in orderByChild. */
    public Query startAt(String value) {
        return new Query(path, orderBy, limitLast, value, end);
    }

    /** Inclusive upper bound on the ordered child's value. */
    public Query endAt(String value) {
        return new Query(path, orderBy, limitLast, start, value);
    }

    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        Tree.post(() -> source.setResult(snapshot()));
        return source.getTask();
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Tree.post(() -> listener.onDataChange(snapshot()));
    }

    /** onChildAdded for the children there now, then added/changed/removed on later writes. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        synchronized (Tree.LOCK) {
            Tree.Registration registration = new Tree.Registration(this, listener);
            Tree.REGISTRATIONS.add(registration);
            registration.refresh();
        }
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        synchronized (Tree.LOCK) {
            Iterator<Tree.Registration> it = Tree.REGISTRATIONS.iterator();
            while (it.hasNext()) {
                Tree.Registration r = it.next();
                if (r.listener == listener && sameQuery(r.query)) it.remove();
            }
        }
    }

    private boolean sameQuery(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy) && Objects.equals(limitLast, other.limitLast)
                && Objects.equals(start, other.start) && Objects.equals(end, other.end);
    }

    DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        synchronized (Tree.LOCK) {
            if (orderBy == null && limitLast == null && start == null && end == null) return new DataSnapshot(key, Tree.copy(Tree.get(path)));
            Map<String, Object> children = children();
            return new DataSnapshot(key, children.isEmpty() ? null : children);
        }
    }

    /** Copies of the children in query order; call under Tree.LOCK. */
    LinkedHashMap<String, Object> children() {
        Object node = Tree.get(path);
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>((String) e.getKey(), e.getValue()));
            }
        }
        if (orderBy != null) {
            List<String> childPath = Tree.parse(new ArrayList<>(), orderBy);
            // The entries come in key order and the sort is stable, so equal values stay in key order.
            entries.sort((a, b) -> Tree.compareValues(Tree.at(a.getValue(), childPath), Tree.at(b.getValue(), childPath)));
            if (start != null) entries.removeIf(e -> Tree.compareValues(Tree.at(e.getValue(), childPath), start) < 0);
            if (end != null) entries.removeIf(e -> Tree.compareValues(Tree.at(e.getValue(), childPath), end) > 0);
        }
        if (limitLast != null && entries.size() > limitLast) {
            entries = entries.subList(entries.size() - limitLast, entries.size());
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) out.put(e.getKey(), Tree.copy(e.getValue()));
        return out;
    }
}
