/*
 * Resumes a waiting coroutine once per read. When the node exists it resumes with the keys of the
 * node's map and ignores the values. When the node is missing it resumes with an empty list, and
 * on cancellation it resumes with the DatabaseError as an exception.
 */
package app.lorronex.bethere.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class BlockedIdsListener(private val cont: Continuation<List<String>>) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            val blockedIdsMap = snapshot.value as Map<String, Any>
            cont.resume(blockedIdsMap.keys.toList())
        } else {
            cont.resume(emptyList())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        cont.resumeWithException(error.toException())
    }
}
