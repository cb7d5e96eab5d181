// Stand-in for Firebase Auth (not served by the registry): accounts kept in memory for the process
// (email, password, uid, display name, verified flag, creation time, provider ids). E-mail/password
// sign-up and sign-in; Google and Facebook credentials sign in (creating if new) the account the
// token names (an e-mail address, or else an account id). Verification and password-reset mails are
// written as JSON files to the outbox folder: system property bthr.outbox.dir, else env
// BTHR_OUTBOX_DIR, else <java.io.tmpdir>/bthr-outbox. markEmailVerified stands for the user opening
// the verification link.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    static final Map<String, FirebaseUser> ACCOUNTS = new LinkedHashMap<>(); // by uid
    private static final AtomicInteger MAIL_COUNT = new AtomicInteger();
    private FirebaseUser currentUser;
    private String languageCode;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public synchronized void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) return done(null, new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        if (password == null || password.length() < 6) {
            return done(null, new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more."));
        }
        if (byEmail(email) != null) {
            return done(null, new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account.", email));
        }
        FirebaseUser user = addAccount(newUid(), email, null, "password");
        user.password = password;
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!isEmail(email)) return done(null, new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
        FirebaseUser user = byEmail(email);
        if (user == null) {
            return done(null, new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        if (user.password == null || !user.password.equals(password)) {
            return done(null, new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
        }
        return signedIn(user);
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.token;
        FirebaseUser user = token.contains("@") ? byEmail(token) : ACCOUNTS.get(token);
        boolean google = GoogleAuthProvider.PROVIDER_ID.equals(credential.provider);
        if (user == null) {
            String email = token.contains("@") ? token : null;
            String name = email != null ? email.substring(0, email.indexOf('@')) : null;
            user = addAccount(email != null ? newUid() : token, email, name, credential.provider);
            user.verified = google;
        } else if (!user.providers.contains(credential.provider)) {
            // Google vouches for its addresses, so it is linked to the account; other providers
            // must be linked by the user, as with the real service's one-account-per-email setting.
            if (!google) {
                return done(null, new FirebaseAuthUserCollisionException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                        "An account already exists with the same email address but different sign-in credentials.", user.email));
            }
            user.providers.add(credential.provider);
            user.verified = true;
        }
        return signedIn(user);
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        FirebaseUser user = byEmail(email);
        if (user == null) {
            return done(null, new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        return mail("password-reset", user);
    }

    public synchronized Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        FirebaseUser user = byEmail(email);
        ArrayList<String> methods = user == null ? new ArrayList<>() : new ArrayList<>(user.providers);
        return done(() -> methods, null);
    }

    /** Marks the account's e-mail verified, as opening the mailed link would; false if there is no such account. */
    public static boolean markEmailVerified(String email) {
        synchronized (INSTANCE) {
            FirebaseUser user = INSTANCE.byEmail(email);
            if (user != null) user.verified = true;
            return user != null;
        }
    }

    synchronized void removeAccount(FirebaseUser user) {
        ACCOUNTS.remove(user.getUid());
        if (currentUser == user) currentUser = null;
    }

    /** Writes {type, email, uid, languageCode} to the outbox, as the mail the service would send. */
    synchronized Task<Void> mail(String type, FirebaseUser user) {
        try {
            JSONObject mail = new JSONObject().put("type", type).put("email", user.getEmail())
                    .put("uid", user.getUid()).put("languageCode", languageCode);
            File file = new File(outbox(), System.currentTimeMillis() + "-" + MAIL_COUNT.incrementAndGet() + "-" + type + ".json");
            Files.write(file.toPath(), mail.toString(2).getBytes(StandardCharsets.UTF_8));
            return done(null, null);
        } catch (IOException | JSONException e) {
            return done(null, e);
        }
    }

    private static File outbox() {
        String dir = System.getProperty("bthr.outbox.dir");
        if (dir == null) dir = System.getenv("BTHR_OUTBOX_DIR");
        File folder = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "bthr-outbox");
        folder.mkdirs();
        return folder;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        return done(() -> user, null);
    }

    private FirebaseUser addAccount(String uid, String email, String displayName, String provider) {
        FirebaseUser user = new FirebaseUser(uid, email, displayName, System.currentTimeMillis());
        user.providers.add(provider);
        ACCOUNTS.put(uid, user);
        return user;
    }

    private FirebaseUser byEmail(String email) {
        for (FirebaseUser user : ACCOUNTS.values()) {
            if (user.getEmail() != null && user.getEmail().equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    private static boolean isEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    /** A Task completed on the main looper, as the service's answers arrive there. */
    static <T> Task<T> done(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) source.setResult(result);
            else source.setException(error);
        });
        return source.getTask();
    }
}
