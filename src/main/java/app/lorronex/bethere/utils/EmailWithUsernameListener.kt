/*
 * Passes the string stored at the read node to a callback rather than a coroutine. A missing node
 * gives null, and a cancelled read is logged and also gives null, so the callback cannot tell an
 * absent value from a failed read.
 */
package app.lorronex.bethere.utils

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class EmailWithUsernameListener(private val completion: (String?) -> Unit) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val email = snapshot.getValue(String::class.java)
        completion(email)
    }

    override fun onCancelled(error: DatabaseError) {
        Log.d(Database.FirebaseDatabaseTag, "Failed to fetch email with username: $error")
        completion(null)
    }
}
