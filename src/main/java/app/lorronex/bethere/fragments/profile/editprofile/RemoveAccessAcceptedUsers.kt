/*
 * Deletes the whole access-accepted-users node for one event, with every child stored under it.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeAccessAcceptedUsers(dbReference: DatabaseReference, eventID: String) {
    // await suspends the caller and rethrows any failed removal.
    dbReference.child("access-accepted-users").child(eventID).removeValue().await()
}
