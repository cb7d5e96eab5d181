/*
 * Handles a finished cover image upload. It logs the stored path, then asks the same storage
 * reference for its download URL. It passes that URL, with the post map and activity, to
 * CoverUrlReceiver, which goes on with the save.
 */
package app.lorronex.bethere.activities.createevent

import android.util.Log

import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

import java.util.HashMap

internal class CoverUploadListener(
    private val refStorage: StorageReference,
    private val post: HashMap<String, Any>,
    private val activity: CreateEventPreviewActivity
) : (UploadTask.TaskSnapshot) -> Unit {
    override fun invoke(p1: UploadTask.TaskSnapshot) {
        Log.d("CEPreviewActivity", "Successfully uploaded image: ${p1.metadata?.path}")
        refStorage.downloadUrl.addOnSuccessListener(
            CoverUrlReceiver(post,activity)
        )


    }

}
