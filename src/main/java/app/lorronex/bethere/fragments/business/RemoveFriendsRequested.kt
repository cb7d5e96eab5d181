/*
 * Drops the "friends-requested" subtree for this user ID, and a failed delete reaches the caller
 * as an exception from await.
 */
package app.lorronex.bethere.fragments.business

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeFriendsRequested(dbReference: DatabaseReference, currentUserID: String) {
    dbReference.child("friends-requested").child(currentUserID).removeValue().await()
}
