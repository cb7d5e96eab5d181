/*
 * Bridges a single Realtime Database read into a suspended coroutine. An existing node resumes it
 * with the node's child keys, so {a: true, b: true} gives [a, b]. A missing node gives an empty
 * list, and a cancelled read gives an exception.
 */
package app.lorronex.bethere.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class BlockedFromIdsListener(private val cont: Continuation<List<String>>) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            val blockedFromMap = snapshot.value as Map<String, Any>
            val blockedFromIds = blockedFromMap.keys.toList()
            cont.resume(blockedFromIds)
        } else {
            cont.resume(emptyList())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        cont.resumeWithException(error.toException())
    }
}
