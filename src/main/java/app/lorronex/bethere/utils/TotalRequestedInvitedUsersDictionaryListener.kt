/*
 * Resumes a suspended caller with a Realtime Database node's whole child map, values included,
 * unlike the id listeners that keep only keys. A missing node gives an empty map, and a cancelled
 * read resumes the caller with the error as an exception.
 */
package app.lorronex.bethere.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class TotalRequestedInvitedUsersDictionaryListener(private val continuation: Continuation<Map<String, Any>>) :
    ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            val requestedInvitedUsers = snapshot.value as Map<String, Any>
            // The map is passed on as the snapshot returned it, so nested children stay as nested
            // maps.
            continuation.resume(requestedInvitedUsers)
        } else {
            continuation.resume(emptyMap())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        continuation.resumeWithException(error.toException())
    }
}
