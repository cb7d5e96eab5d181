package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

/**
 * Removes the current user's friends-requested entry from database
 *
 * @param dbReference Firebase database reference
 * @param currentUserID Current user ID
 */
suspend fun removeFriendRequestSent(
    dbReference: DatabaseReference,
    currentUserID: String
) {
    // Clears every sent request for this user; entries stored under other users' IDs stay
    // unchanged.
    dbReference
        .child("friends-requested")
        .child(currentUserID)
        .removeValue()
        .await()
}
