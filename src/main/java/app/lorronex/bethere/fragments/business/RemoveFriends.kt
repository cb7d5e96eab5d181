/*
 * Clears the user's "friends" node in one delete, suspending the caller until the task completes.
 */
package app.lorronex.bethere.fragments.business

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeFriends(dbReference: DatabaseReference, currentUserID: String) {
    dbReference.child("friends").child(currentUserID).removeValue().await()
}
