/*
 * Turns a Firebase snapshot of checked-in keys into User objects and hands the list to a
 * completion callback on the main thread. Each key is resolved in its own IO coroutine. Keys that
 * read as an email are rebuilt from the going users as placeholder users, and other keys are
 * fetched by UID. Each coroutine also passes the key's check-in time and checker to the fragment.
 */
package app.lorronex.bethere.fragments.ticket

import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The completion callback receives the result list, and allGoingUsers supplies the names for
 * email-only registrations.
 */
class UsersCheckedInListener(
    private val completion: (ArrayList<User>) -> Unit,
    private val fragment: ScanTicketFragment,
    private val allGoingUsers: List<User>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val tempUsersCheckedIn = arrayListOf<User>()
        if (snapshot.exists()) {
            // Each value is either a map with timestamp and checkedInBy, or a bare number. A
            // snapshot that is not a map goes to the empty-list branch.
            val checkedInUserIDs = snapshot.value as? Map<String, Any>
            if (checkedInUserIDs != null) {
                // Lookups run in parallel on IO threads, so every addition to the shared list is
                // synchronized.
                val scope = CoroutineScope(Dispatchers.IO)
                val jobs = checkedInUserIDs.map { (userID, data) ->
                    val keyEmail = userID.replace(",", ".")
                    println("BTHR_SYSTEMOUT: getUsersCheckedInEvent, userID is $userID")
                    for (nonUserRegistrationUser in fragment.nonUserRegistrationUsers) {
                        println("BTHR_SYSTEMOUT: nonUserRegistrationUser is ${nonUserRegistrationUser.uid}")
                    }
                    scope.launch {
                        try {
                            if (fragment.isValidEmail(keyEmail)) {
                                // Not a real user; this is an email-only registration
                                println("BTHR_SYSTEMOUT: getUsersCheckedInEvent, isValidEmail")
                                // If no going user has that uid, the key adds nothing, but its
                                // check-in details are still updated below.
                                allGoingUsers.find { it.uid == userID }?.let {
                                    val placeholderUser = User(
                                        mapOf(
                                            "name" to it.name,
                                            "isEmailUser" to true,
                                            "uid" to userID,
                                            "email" to keyEmail,
                                            "isEmailUser" to true
                                        )
                                    )
                                    synchronized(tempUsersCheckedIn) {
                                        tempUsersCheckedIn.add(placeholderUser)
                                    }
                                }
                            } else {
                                // Attempt to fetch the user by UID
                                Database.fetchUserWithUid(userID)?.let { user ->
                                    synchronized(tempUsersCheckedIn) {
                                        tempUsersCheckedIn.add(user)
                                    }
                                }
                            }

                            if (data is Map<*, *>) {
                                // A missing or non-numeric timestamp becomes 0.
                                val timestamp = (data["timestamp"] as? Number)?.toLong() ?: 0L
                                val checkedInBy = data["checkedInBy"] as? String
                                fragment.updateCheckedInDetails(userID, timestamp, checkedInBy)
                            } else if (data is Number) {
                                // A bare number is taken as the timestamp, with no checker passed.
                                fragment.updateCheckedInDetails(userID, data.toLong())
                            }
                        } catch (e: Exception) {
                            // A failure drops only this key, and the other jobs and the completion
                            // still go ahead.
                            println("Failed to fetch user with UID: $userID, error: $e")
                        }
                    }
                }
                // Waits for every lookup before delivering on the main thread. The list order
                // follows the order in which jobs finish, not the key order.
                scope.launch {
                    jobs.joinAll()
                    withContext(Dispatchers.Main) {
                        completion(tempUsersCheckedIn)
                    }
                }
            } else {
                completion(arrayListOf())
            }
        } else {
            completion(arrayListOf())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        println("Failed to fetch users going to event: ${error.message}")
        // Cancellation still completes with an empty list, so callers are not left waiting.
        completion(arrayListOf())
    }
}
