/*
 * Deletes the going-events list kept for one user, keyed by user ID rather than event ID.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeGoingEvents(dbReference: DatabaseReference, currentUserID: String) {
    // Suspends until the removal task completes.
    dbReference.child("going-events").child(currentUserID).removeValue().await()
}
