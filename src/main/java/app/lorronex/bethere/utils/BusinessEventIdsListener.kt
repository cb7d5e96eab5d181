/*
 * Turns a single Realtime Database read into the result of a suspended coroutine. When the node
 * exists, its child keys are resumed as a list. An absent node resumes with an empty list, and a
 * cancelled read resumes with the error as an exception.
 */
package app.lorronex.bethere.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class BusinessEventIdsListener(
    private val continuation: Continuation<List<String>>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            @Suppress("UNCHECKED_CAST")
            val eventIds = (snapshot.value as Map<String, Any>).keys.toList()
            continuation.resume(eventIds)
        } else {
            continuation.resume(emptyList())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        continuation.resumeWithException(error.toException())
    }
}
