/*
 * Clears the requested-invited-users-from-user node for one user; the caller resumes only once the
 * delete has finished.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeRequestedInvitedUsersFromUser(dbReference : DatabaseReference, currentUserID : String){
    dbReference.child("requested-invited-users-from-user")
        .child(currentUserID)
        .removeValue()
        .await()
}
