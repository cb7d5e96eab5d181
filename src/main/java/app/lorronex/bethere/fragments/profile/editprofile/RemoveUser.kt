/*
 * Deletes the user's whole record under users, keyed by ID, and suspends until the database
 * confirms or rejects it.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removeUser(dbReference: DatabaseReference, currentUserID: String) {
    val removeUser = dbReference
        .child("users")
        .child(currentUserID)
        .removeValue()
        .await()
}
