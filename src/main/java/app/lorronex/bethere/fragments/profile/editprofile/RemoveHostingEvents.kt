/*
 * Deletes the events-hosting node for one user, including all its children; a failed removal
 * surfaces as an exception thrown from await.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeHostingEvents(dbReference: DatabaseReference, currentUserID: String) {
    val removeHostingEvent = dbReference
        .child("events-hosting")
        .child(currentUserID)
        .removeValue()
        .await()
}
