/*
 * Suspends a coroutine on a Firebase Realtime Database read. When data arrives it resumes the
 * Continuation with the snapshot's child keys as a mutable list, which is empty when the node does
 * not exist. When the read is cancelled it resumes with the DatabaseError turned into an
 * exception.
 */
package app.lorronex.bethere.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class BusinessCreatedEventIdsListener(private val continuation: Continuation<MutableList<String>>) :
    ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            val data = snapshot.value!! as Map<String, Any>
            continuation.resume(data.keys.toMutableList())
        } else {
            continuation.resume(mutableListOf())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        continuation.resumeWithException(error.toException())
    }
}
