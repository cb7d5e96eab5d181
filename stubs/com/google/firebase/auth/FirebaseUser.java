// Stand-in for Firebase Auth (not served by the registry): one account kept by the FirebaseAuth
// stand-in; its getters read the account as it is now.
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FirebaseUser implements UserInfo {
    private final String uid;
    final String email;
    private final String displayName;
    private final long creationTimestamp;
    final Set<String> providers = new LinkedHashSet<>(); // "password", "google.com", "facebook.com"
    String password;
    volatile boolean verified;

    FirebaseUser(String uid, String email, String displayName, long creationTimestamp) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.creationTimestamp = creationTimestamp;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    @Override
    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The stand-in keeps no profile photos. */
    public Uri getPhotoUrl() {
        return null;
    }

    public boolean isEmailVerified() {
        return verified;
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        for (String provider : providers) {
            data.add(new UserInfo() {
                @Override
                public String getUid() {
                    return uid;
                }

                @Override
                public String getProviderId() {
                    return provider;
                }

                @Override
                public String getEmail() {
                    return email;
                }
            });
        }
        return data;
    }

    public FirebaseUserMetadata getMetadata() {
        return () -> creationTimestamp;
    }

    public Task<Void> delete() {
        FirebaseAuth.getInstance().removeAccount(this);
        return FirebaseAuth.done(null, null);
    }

    /** Writes the verification mail to the outbox; FirebaseAuth.markEmailVerified stands for opening it. */
    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.getInstance().mail("verify-email", this);
    }
}
