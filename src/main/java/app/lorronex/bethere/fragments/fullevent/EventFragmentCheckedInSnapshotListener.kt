/*
 * Turns a one-shot Firebase read into a coroutine result: the suspended caller resumes with the
 * snapshot, or with an exception when the read is cancelled.
 */
package app.lorronex.bethere.fragments.fullevent

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class EventFragmentCheckedInSnapshotListener(private val continuation: Continuation<DataSnapshot>) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        continuation.resume(snapshot)
    }

    override fun onCancelled(error: DatabaseError) {
        // Cancellation reaches the caller as the exception thrown from its suspended call.
        continuation.resumeWithException(error.toException())
    }
}
