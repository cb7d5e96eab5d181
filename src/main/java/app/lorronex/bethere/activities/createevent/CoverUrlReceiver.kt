/*
 * Receives the cover's download URL and stores it as a string under 'coverGalleryPhotoURL' in the
 * post map. Only after that does it hand the post to the activity to be saved.
 */
package app.lorronex.bethere.activities.createevent

import android.net.Uri
import android.util.Log

import java.util.HashMap

internal class CoverUrlReceiver(
    private val post: HashMap<String, Any>,
    private val activity: CreateEventPreviewActivity
) : (Uri) -> Unit {
    override fun invoke(p1: Uri) {
        val fileLocation = p1.toString()
        Log.d("CEPreviewActivity", "File Location: $fileLocation")

        post["coverGalleryPhotoURL"] = fileLocation
        activity.savePostToDatabase(post)
    }
}
