/*
 * Wipes all "invited-events" data keyed by the user ID, and await rethrows the task's failure to
 * the caller.
 */
package app.lorronex.bethere.fragments.business

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeInvitedEvents(dbReference: DatabaseReference, currentUserID: String) {
    dbReference.child("invited-events").child(currentUserID).removeValue().await()
}
