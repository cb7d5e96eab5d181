/*
 * Deletes the given event's node under external-event-registrations, along with all registrations
 * nested there.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeExternalEventRegistrations(dbReference: DatabaseReference, eventID: String) {
    // Suspends until the removal task completes.
    dbReference.child("external-event-registrations").child(eventID).removeValue().await()
}
