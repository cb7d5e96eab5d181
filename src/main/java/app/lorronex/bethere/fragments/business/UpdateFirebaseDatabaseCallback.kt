/*
 * Runs after a profile field is saved: it closes the progress dialog, shows a success toast,
 * mirrors the new value locally and notifies the listener.
 */
package app.lorronex.bethere.fragments.business

import android.app.ProgressDialog
import android.widget.Toast
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser

internal class UpdateFirebaseDatabaseCallback(
    private val progressDialog: ProgressDialog,
    private val fragment: EditBusinessProfileFragment,
    private val key: String,
    private val userMap: HashMap<String, Any>,
    private val value: String
) : Function1<Void?, Unit> {
    override fun invoke(it: Void?): Unit {
        progressDialog.dismiss()
        Toast.makeText(fragment.context, fragment.getString(R.string.edit_profile_updated_successfully), Toast.LENGTH_SHORT).show()

        // Name and username go into both userMap and currentUser, profileImageURL only into
        // currentUser, and any other key changes neither.
        if (key == "name") {
            userMap["name"] = value
            currentUser?.name = value
        } else if (key == "username") {
            userMap["username"] = value
            currentUser?.username = value
        } else if (key == "profileImageURL") {
            currentUser?.profileImageURL = value
        }

        // Skipped when no listener is set.
        fragment.editBusinessProfileToUserProfileListener?.onUserUpdated()
    }
}
