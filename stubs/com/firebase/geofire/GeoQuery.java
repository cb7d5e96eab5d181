// Stand-in for GeoFire (not served in a form usable with the database stand-in): the keys under the
// GeoFire reference within a radius. Each listener gets onKeyEntered for the keys inside now, then
// onGeoQueryReady, then entered/moved/exited as locations are written, until removeAllListeners;
// all on the main looper (it rides on a child listener of the database stand-in).
package com.firebase.geofire;

import android.os.Handler;
import android.os.Looper;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeoQuery {
    private static final double EARTH_RADIUS_KM = 6371.0;
    private final DatabaseReference ref;
    private final GeoLocation center;
    private final double radiusKm;
    private final Map<GeoQueryEventListener, ChildEventListener> listeners = new LinkedHashMap<>();

    GeoQuery(DatabaseReference ref, GeoLocation center, double radiusKm) {
        this.ref = ref;
        this.center = center;
        this.radiusKm = radiusKm;
    }

    /**
     * A listener that is already added is not rejected here, unlike GeoFire, which throws
     * IllegalArgumentException for the same listener added twice.
     */
    public synchronized void addGeoQueryEventListener(GeoQueryEventListener listener) {
        Map<String, GeoLocation> inside = new HashMap<>();
        ChildEventListener children = ref.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                update(snapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                update(snapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                if (inside.remove(snapshot.getKey()) != null) listener.onKeyExited(snapshot.getKey());
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
                listener.onGeoQueryError(error);
            }

            private void update(DataSnapshot snapshot) {
                String key = snapshot.getKey();
                GeoLocation location = location(snapshot.getValue());
                if (location != null && distanceKm(center, location) <= radiusKm) {
                    GeoLocation before = inside.put(key, location);
                    if (before == null) listener.onKeyEntered(key, location);
                    else if (!before.equals(location)) listener.onKeyMoved(key, location);
                } else if (inside.remove(key) != null) {
                    listener.onKeyExited(key);
                }
            }
        });
        listeners.put(listener, children);
        // Posted after the child listener's first batch, so it comes after the initial onKeyEntered calls.
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!listeners.containsKey(listener)) return;
            }
            listener.onGeoQueryReady();
        });
    }

    public synchronized void removeAllListeners() {
        for (ChildEventListener children : listeners.values()) ref.removeEventListener(children);
        listeners.clear();
    }

    private static GeoLocation location(Object value) {
        Object l = value instanceof Map ? ((Map<?, ?>) value).get("l") : null;
        if (!(l instanceof List) || ((List<?>) l).size() != 2) return null;
        Object lat = ((List<?>) l).get(0);
        Object lng = ((List<?>) l).get(1);
        if (!(lat instanceof Number) || !(lng instanceof Number)) return null;
        return new GeoLocation(((Number) lat).doubleValue(), ((Number) lng).doubleValue());
    }

    /** Haversine distance. */
    static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
