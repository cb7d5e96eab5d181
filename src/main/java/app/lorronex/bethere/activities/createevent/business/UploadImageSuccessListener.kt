/*
 * Success callback for a cover upload from CreateBusinessEventPreviewActivity: it asks the storage
 * reference for a download URL, adds it to the post map under coverGalleryPhotoURL, and passes the
 * map to savePostToDatabase. The map is the same object the activity built, so the URL lands in
 * every node that map is written to.
 */
package app.lorronex.bethere.activities.createevent.business

import android.util.Log
import android.view.View
import android.widget.Toast
import app.lorronex.bethere.R
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

class UploadImageSuccessListener(private val refStorage: StorageReference, private val post: HashMap<String, Any>, private val activity: CreateBusinessEventPreviewActivity) : (UploadTask.TaskSnapshot) -> Unit {
    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        Log.d("CBEPreviewActivity", "Successfully uploaded image: ${snapshot.metadata?.path}")

        // The download URL is requested only after the upload succeeds. A failed lookup never
        // reaches savePostToDatabase, and the post button is enabled again.
        val downloadURLTask = refStorage.getDownloadUrl()

        downloadURLTask.addOnSuccessListener { remoteURI ->
            val uri = remoteURI.toString()
            Log.d("CBEPreviewActivity", "File Location: $uri")
            post.put("coverGalleryPhotoURL", uri)

            activity.savePostToDatabase(post)
        }.addOnFailureListener {
            Toast.makeText(activity, it.localizedMessage ?: it.toString(), Toast.LENGTH_LONG).show()
            // The listener holds no button field, so it finds the post button by id in the
            // activity.
            activity.findViewById<View>(R.id.post_button_CEPreviewActivity).isEnabled = true
        }
    }
}
