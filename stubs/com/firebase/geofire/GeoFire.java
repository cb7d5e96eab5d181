// Stand-in for GeoFire (the served geofire-android needs the real firebase-database): keeps each key's
// location under the given reference of the database stand-in as {g: <geohash>, l: [lat, lng]} and
// answers radius queries (GeoQuery) by great-circle distance.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GeoFire {
    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setLocation(String key, GeoLocation location, CompletionListener listener) {
        Map<String, Object> value = new HashMap<>();
        value.put("g", geohash(location.latitude, location.longitude));
        value.put("l", Arrays.asList(location.latitude, location.longitude));
        ref.child(key).setValue(value).addOnCompleteListener(task -> {
            if (listener != null) {
                listener.onComplete(key, task.isSuccessful() ? null : DatabaseError.fromException(task.getException()));
            }
        });
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radiusKm) {
        return new GeoQuery(ref, center, radiusKm);
    }

    /** 10-character geohash: longitude and latitude halved in turn, 5 bits a character. */
    static String geohash(double latitude, double longitude) {
        double[] lat = {-90, 90};
        double[] lng = {-180, 180};
        StringBuilder hash = new StringBuilder();
        boolean even = true;
        int bits = 0;
        int ch = 0;
        while (hash.length() < 10) {
            double[] range = even ? lng : lat;
            double v = even ? longitude : latitude;
            double mid = (range[0] + range[1]) / 2;
            ch <<= 1;
            if (v >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    public interface CompletionListener {
        void onComplete(String key, DatabaseError error);
    }
}
