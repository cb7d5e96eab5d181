/*
 * Deletes the user's "going-events" node and suspends until the Firebase removal task has
 * finished.
 */
package app.lorronex.bethere.fragments.business

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeGoingEvents(dbReference: DatabaseReference, currentUserID: String) {
    dbReference.child("going-events").child(currentUserID).removeValue().await()
}
