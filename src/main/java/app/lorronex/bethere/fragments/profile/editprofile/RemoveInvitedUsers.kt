/*
 * Deletes the invited-users node for one event, with all invitation entries under it.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeInvitedUsers(dbReference: DatabaseReference, eventID: String) {
    // Suspends until the removal task completes.
    dbReference.child("invited-users").child(eventID).removeValue().await()
}
