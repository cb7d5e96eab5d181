/*
 * Turns a Firebase Realtime Database value read into a coroutine result. It resumes the held
 * Continuation with the snapshot's child keys as a list, or with an empty list when no data
 * exists, and resumes with an exception when the read is cancelled.
 */
package app.lorronex.bethere.utils

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AllEventsHostingIdsListener(private val continuation: Continuation<List<String>>) :
    ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            // Only the child keys are passed on, and their values are discarded.
            val data = snapshot.value!! as Map<String, Any>
            continuation.resume(data.keys.toList())
        } else {
            continuation.resume(listOf())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        continuation.resumeWithException(error.toException())
    }
}
