/*
 * Runs after an image upload succeeds, then asks for the file's download URL and passes it to the
 * fragment as the new profileImageURL.
 */
package app.lorronex.bethere.fragments.business

import android.app.ProgressDialog
import android.util.Log
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

internal class UpdateFirebaseStorageCallback(
    private val refStorage: StorageReference,
    private val fragment: EditBusinessProfileFragment,
    private val progressDialog: ProgressDialog
) : Function1<UploadTask.TaskSnapshot, Unit> {
    override fun invoke(tempVal: UploadTask.TaskSnapshot) {
        Log.d("EditBusinessProfile", "successfully uploaded image ${tempVal.metadata?.path}")

        refStorage.downloadUrl.addOnSuccessListener { uri ->
            Log.d("EditBusinessProfile", "File location: $uri")

            fragment.updateFirebaseDatabase("profileImageURL", uri.toString(), progressDialog)
        }

        // This runs at once, before the URL listener above fires, since addOnSuccessListener only
        // registers it.
        fragment.disableSaveProfileImageURLButton()
    }
}
