/*
 * Deletes the access-requested-users node for one event, including all pending request entries
 * beneath it.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeAccessRequestedUsers(dbReference: DatabaseReference, eventID: String) {
    // Suspends until the database confirms the removal.
    dbReference.child("access-requested-users").child(eventID).removeValue().await()
}
