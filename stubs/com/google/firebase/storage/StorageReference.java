// Stand-in for Firebase Storage (not served by the registry): a path in the storage folder (see
// FirebaseStorage). Uploads copy the bytes to that file; the download URL is an http URL that StorageServer
// serves it at.
// Tasks complete on the main looper.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path; // "event_images/uid/id"; "" is the root

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder out = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) continue;
            out.append(out.length() == 0 ? "" : "/").append(segment);
        }
        return new StorageReference(out.toString());
    }

    /**
     * The bytes are copied on the calling thread before the task is returned, unlike Firebase,
     * which uploads in the background. Only the task's completion waits for the main looper.
     */
    public UploadTask putFile(Uri uri) {
        try {
            if ("file".equals(uri.getScheme()) || uri.getScheme() == null) return putStream(new FileInputStream(uri.getPath()));
            InputStream in = context().getContentResolver().openInputStream(uri);
            if (in == null) throw new IOException("Can't read " + uri);
            return putStream(in);
        } catch (IOException e) {
            return finish(e);
        }
    }

    public UploadTask putStream(InputStream stream) {
        try (InputStream in = stream) {
            File file = file();
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return finish(null);
        } catch (IOException e) {
            return finish(e);
        }
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = file();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!file.isFile()) {
                // A missing object fails here with a plain FirebaseException, where Firebase fails
                // with a StorageException whose code is ERROR_OBJECT_NOT_FOUND.
                source.setException(new FirebaseException("Object does not exist at location " + path));
                return;
            }
            try {
                source.setResult(StorageServer.url(path));
            } catch (IOException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    private UploadTask finish(Exception error) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        UploadTask.TaskSnapshot snapshot = new UploadTask.TaskSnapshot(new StorageMetadata(path));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) source.setResult(snapshot);
            else source.setException(error);
        });
        return new UploadTask(source.getTask());
    }

    /** The app's context, for content:// URIs: the one FirebaseApp holds, else the running Application's. */
    private static Context context() throws IOException {
        try {
            return FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException notInitialised) {
            try {
                return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IOException("No context to read the file with", e);
            }
        }
    }

    @Override
    public String toString() {
        // The bucket name is fixed in this stub, unlike Firebase, which takes it from the app's
        // configuration.
        return "gs://bthr/" + path;
    }
}
