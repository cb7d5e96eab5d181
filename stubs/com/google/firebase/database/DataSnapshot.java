// Stand-in for Firebase Realtime Database (not served by the registry): an immutable copy of one
// location of the in-memory tree (children in key order, or in query order for ordered queries).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node; // copied tree node: Map (ordered), Long, Double, String, Boolean or null

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    /** HashMap, ArrayList (for keys 0..n-1), Long, Double, String, Boolean or null. */
    public Object getValue() {
        return Tree.plain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return Tree.convert(getValue(), valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
