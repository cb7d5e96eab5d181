/*
 * Turns a Firebase value callback into a coroutine result: it resumes with a User, with null when
 * no data exists, or with an exception.
 */
package app.lorronex.bethere.utils

import android.util.Log

import app.lorronex.bethere.model.User

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class FetchUserWithUidListener(private val continuation: Continuation<User?>): ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            val user = User(snapshot.value as HashMap<String, Any>)
            // A continuation resumes only once, so this listener suits single reads only.
            continuation.resume(user)
        } else {
            // No user stored under this uid
            continuation.resume(null)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        val error = "Failed to fetch user: $error"
        Log.d(Database.FirebaseDatabaseTag, error)
        // The caller sees this failure as a thrown Exception.
        continuation.resumeWithException(Exception(error))
    }
}
