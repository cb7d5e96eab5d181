/*
 * Deletes the whole "business-post-ids" subtree keyed by the user ID, and suspends until the
 * database confirms the removal.
 */
package app.lorronex.bethere.fragments.business

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeBusinessPostIds(dbReference: DatabaseReference, currentUserID: String) {
    dbReference.child("business-post-ids").child(currentUserID).removeValue().await()
}
