/*
 * Unlike the other removals, keys the "username-emails" delete by username rather than user ID,
 * then awaits completion.
 */
package app.lorronex.bethere.fragments.business

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeUsernameEmails(dbReference: DatabaseReference, currentUsername: String) {
    dbReference.child("username-emails").child(currentUsername).removeValue().await()
}
