package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

/**
 * Removes the current user's friend-requests entry from database
 *
 * @param dbReference Firebase database reference
 * @param currentUserID Current user ID
 */
suspend fun removeFriendRequest(
    dbReference: DatabaseReference,
    currentUserID: String
) {
    // Drops all requests stored under this ID together; await suspends until the removal completes
    // or fails.
    dbReference
        .child("friend-requests")
        .child(currentUserID)
        .removeValue()
        .await()
}
