/*
 * Removes every entry under "friend-requests" for the given user ID, and await suspends until the
 * delete finishes or throws.
 */
package app.lorronex.bethere.fragments.business

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeFriendRequests(dbReference: DatabaseReference, currentUserID: String) {
    dbReference.child("friend-requests").child(currentUserID).removeValue().await()
}
