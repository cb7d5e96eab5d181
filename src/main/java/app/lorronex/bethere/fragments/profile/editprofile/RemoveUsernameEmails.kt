/*
 * Deletes the username-emails entry for one account; unlike the other removals shown, this node is
 * keyed by username rather than user ID.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeUsernameEmails(dbReference: DatabaseReference, currentUsername: String) {
    val removeUsernameEmail = dbReference
        .child("username-emails")
        .child(currentUsername)
        .removeValue()
        .await()
}
