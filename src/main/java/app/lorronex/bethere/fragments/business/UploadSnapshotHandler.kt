/*
 * Handles a finished Firebase Storage upload by fetching the stored file's download URL. When the
 * fragment's photo type is Gallery, it writes that URL into the post map and the event cover. In
 * every case it then passes the post, counter and event to the fragment's
 * saveEditedPostToDatabase.
 */
package app.lorronex.bethere.fragments.business

import android.net.Uri
import android.util.Log

import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.PhotoType

import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

internal class UploadSnapshotHandler(
    private val refStorage: StorageReference,
    private val fragment: EditBusinessEventFragment,
    private val post: MutableMap<String, Any?>,
    private val updatedEvent: Event,
    private val counter: Int
) : (UploadTask.TaskSnapshot) -> Unit {

    override fun invoke(snapshot: UploadTask.TaskSnapshot) {
        Log.d("CBEPreviewActivity", "Successfully uploaded image: ${snapshot.metadata?.path}")
        // The save runs only inside this success listener, so it waits for the URL, and a failed
        // URL lookup never reaches the save.
        refStorage.downloadUrl.addOnSuccessListener { uri: Uri ->
            val fileLocation = uri.toString()
            Log.d("CBEPreviewActivity", "File Location: $fileLocation")

            if (fragment.photoType == PhotoType.Gallery) {
                post["coverGalleryPhotoURL"] = fileLocation
                // Setting the Unsplash fields to null leaves the gallery URL as the only cover
                // source in the post.
                post["croppedUnsplashPhotoURL"] = null
                post["coverUnsplashPhotoID"] = null

                updatedEvent.cover.apply {
                    setGalleryPhotoURL(fileLocation)
                }
            }
            fragment.saveEditedPostToDatabase(post, counter, updatedEvent)
        }
    }
}
