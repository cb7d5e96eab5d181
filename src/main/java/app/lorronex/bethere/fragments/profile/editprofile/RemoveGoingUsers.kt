/*
 * Deletes the going-users node for one event, clearing every attendee entry beneath it.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeGoingUsers(dbReference: DatabaseReference, eventID: String) {
    // await rethrows the task's failure to the caller.
    dbReference.child("going-users").child(eventID).removeValue().await()
}
