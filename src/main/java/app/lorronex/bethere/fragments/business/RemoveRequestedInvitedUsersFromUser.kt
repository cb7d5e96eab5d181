/*
 * Removes the "requested-invited-users-from-user" node for this user ID, suspending until Firebase
 * reports the delete complete.
 */
package app.lorronex.bethere.fragments.business

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeRequestedInvitedUsersFromUser(dbReference: DatabaseReference, currentUserID: String) {
    dbReference.child("requested-invited-users-from-user").child(currentUserID).removeValue().await()
}
