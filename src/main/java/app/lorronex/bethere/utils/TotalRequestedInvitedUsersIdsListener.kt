/*
 * Resumes a suspended caller with the child keys of a Realtime Database node, read as the ids of
 * all requested or invited users. The values under those keys are discarded. A missing node
 * resumes with an empty list, and a cancelled read resumes with the error as an exception.
 */
package app.lorronex.bethere.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class TotalRequestedInvitedUsersIdsListener(private val continuation: Continuation<List<String>>) :
    ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            val requestedInvitedUsers = snapshot.value as Map<String, Any>
            // For a node such as {u1: 1, u2: 2}, this resumes the caller with [u1, u2].
            continuation.resume(requestedInvitedUsers.keys.toList())
        } else {
            continuation.resume(emptyList())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        continuation.resumeWithException(error.toException())
    }
}
