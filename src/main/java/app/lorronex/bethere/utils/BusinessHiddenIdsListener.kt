/*
 * Resumes a waiting coroutine with the child keys of the read node, so only the key names survive
 * and their values are discarded. A node that does not exist gives an empty list, and a cancelled
 * read resumes with the database error's exception.
 */
package app.lorronex.bethere.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class BusinessHiddenIdsListener(
    private val continuation: Continuation<List<String>>
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            @Suppress("UNCHECKED_CAST")
            continuation.resume((snapshot.value as Map<String, Any>).keys.toList())
        }
        else
            continuation.resume(emptyList())
    }

    override fun onCancelled(error: DatabaseError) {
        continuation.resumeWithException(error.toException())
    }
}
