/*
 * A success callback that takes a Void? result. It writes userMap to the current user's node under
 * usersPublicRef, then dismisses the progress dialog and shows a success toast. It then copies the
 * changed field into the in-memory currentUser and notifies the fragment's profile listener.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import android.app.ProgressDialog
import android.widget.Toast
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import com.google.firebase.database.DatabaseReference

class UpdateFirebaseDatabaseListener(
    private val usersPublicRef: DatabaseReference,
    private val currentUserID: String,
    private val userMap: HashMap<String, Any>,
    private val progressDialog: ProgressDialog,
    private val fragment: EditProfileFragment,
    private val key: String,
    private val value: String
) : (Void?) -> Unit {

    override fun invoke(p1: Void?) {
        // Firebase
        usersPublicRef.child(currentUserID).updateChildren(userMap)
        progressDialog.dismiss()
        val updatedString = fragment.getString(R.string.edit_profile_updated_successfully)
        Toast.makeText(fragment.context, updatedString, Toast.LENGTH_SHORT).show()

        // Only these four keys update currentUser; any other key leaves it unchanged, but the
        // listener below is still notified. profileImageURL is the one case that is not written
        // into userMap.
        when (key) {
            "name" -> {
                userMap["name"] = value
                currentUser?.name = value
            }
            "bio" -> {
                userMap["bio"] = value
                currentUser?.bio = value
            }
            "username" -> {
                userMap["username"] = value
                currentUser?.username = value
            }
            "profileImageURL" -> {
                currentUser?.profileImageURL = value
            }
        }
        fragment.editProfileToUserProfileListener?.onCurrentUserUpdated()
    }
}
