package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

/**
 * Removes the current user's followers entry from database
 *
 * @param dbReference Firebase database reference
 * @param currentUserID Current user ID
 */
suspend fun removeFollower(
    dbReference: DatabaseReference,
    currentUserID: String
) {
    // Removes the entire followers node for this ID; deleting an absent node still completes
    // normally.
    dbReference
        .child("followers")
        .child(currentUserID)
        .removeValue()
        .await()
}
