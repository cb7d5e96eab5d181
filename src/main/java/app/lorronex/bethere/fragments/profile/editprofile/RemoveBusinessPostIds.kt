/*
 * Deletes everything stored under business-post-ids for one user ID in the Realtime Database,
 * suspending the caller until the removal finishes.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeBusinessPostIds(dbReference: DatabaseReference, currentUserID: String) {
    val removeBusinessPostIds = dbReference
        .child("business-post-ids")
        .child(currentUserID)
        .removeValue()
        .await()
}
