/*
 * Deletes every message stored under the given event's node in messages.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeEventMessages(dbReference: DatabaseReference, eventID: String) {
    // A failed delete surfaces as an exception from await.
    dbReference.child("messages").child(eventID).removeValue().await()
}
