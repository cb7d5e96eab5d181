package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

/**
 * Removes the current user's friends entry from database
 *
 * @param dbReference Firebase database reference
 * @param currentUserID Current user ID
 */
suspend fun removeFriend(
    dbReference: DatabaseReference,
    currentUserID: String
) {
    // Deletes the whole node under this ID, all friends at once; await throws if the write fails.
    dbReference
        .child("friends")
        .child(currentUserID)
        .removeValue()
        .await()
}
