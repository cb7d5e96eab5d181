/*
 * After the upload, it asks Storage for the file's download URL. On success, the fragment stores
 * that URL under profileImageURL and takes over the progress dialog. On failure, it shows an error
 * toast and dismisses the dialog itself.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import android.app.ProgressDialog
import android.util.Log
import android.widget.Toast
import app.lorronex.bethere.R
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask

// handles a finished profile image upload and stores its download URL
class UploadSuccessListener(
    private val refStorage: StorageReference,
    private val fragment: EditProfileFragment,
    private val progressDialog: ProgressDialog
) : (UploadTask.TaskSnapshot) -> Unit {

        override fun invoke(p1: UploadTask.TaskSnapshot) {
            Log.d("EditProfile", "successfully uploaded image ${p1.metadata?.path}")
            refStorage.downloadUrl.addOnSuccessListener {
                Log.d("EditProfile", "File location: $it")
                fragment.updateFirebaseDatabase("profileImageURL", it.toString(), progressDialog)
            }.addOnFailureListener { e ->
                Log.d("EditProfile", "Error: ${e.message}")
                Toast.makeText(fragment.context, "${fragment.getString(R.string.edit_profile_failed_update_profile_image)}: ${e.message}", Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
            }
            // Runs as soon as the URL listeners are registered, not after the lookup completes, so
            // the button is disabled whether the lookup later succeeds or fails.
            fragment.disableSaveProfileImageURLButton()
        }
}
