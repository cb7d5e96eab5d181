/*
 * Deletes the user's own "users" record in a single call, suspending until the removal task
 * resolves.
 */
package app.lorronex.bethere.fragments.business

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeUsers(dbReference: DatabaseReference, currentUserID: String) {
    dbReference.child("users").child(currentUserID).removeValue().await()
}
