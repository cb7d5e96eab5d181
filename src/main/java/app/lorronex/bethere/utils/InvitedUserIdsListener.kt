/*
 * Answers a suspended read with the key names under the node, ignoring their values. A node that
 * does not exist resumes with an empty list, and a cancelled read resumes the coroutine with the
 * error converted to an exception.
 */
package app.lorronex.bethere.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class InvitedUserIdsListener(
    private val continuation: Continuation<List<String>>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            @Suppress("UNCHECKED_CAST")
            continuation.resume((snapshot.value as Map<String, Any>).keys.toList())
        } else {
            continuation.resume(emptyList())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        continuation.resumeWithException(error.toException())
    }
}
