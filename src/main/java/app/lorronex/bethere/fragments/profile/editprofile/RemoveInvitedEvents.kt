/*
 * Removes the invited-events entry keyed by the user ID, returning only after the database write
 * completes or throws.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeInvitedEvents(dbReference: DatabaseReference, currentUserID: String){
    val removeInvitedEvent = dbReference
        .child("invited-events")
        .child(currentUserID)
        .removeValue()
        .await()
}
