/*
 * Builds a User list from a snapshot of accepted entries keyed by user id and passes it to the
 * completion callback. Entries marked external are built from their own fields. The rest are
 * fetched concurrently, and the callback runs once all fetches end.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UsersAcceptedAccessListener(
    private val completion: (ArrayList<User>) -> Unit
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val usersAccepted = ArrayList<User>()

        if (snapshot.exists()) {
            // A value that is not a map ends with an empty list at once, and no coroutine is
            // started.
            val acceptedMap = snapshot.value as? Map<String, Map<String, Any>> ?: run {
                completion(ArrayList())
                return
            }

            val allJobs = mutableListOf<Job>()

            // Work moves to an IO coroutine, so onDataChange returns before completion runs.
            CoroutineScope(Dispatchers.IO).launch {
                for ((userId, data) in acceptedMap) {
                    val isExternal = data["isExternal"] as? Boolean
                    // A missing or false flag counts as an internal user.
                    if (isExternal == true) {
                        // External (email) user - create directly from data
                        val name = data["name"] as? String ?: ""
                        val locale = data["locale"] as? String ?: "es"

                        val user = User(mapOf(
                            "uid" to userId,
                            "name" to name,
                            "isEmailUser" to true,
                            "locale" to locale,
                            "isAccessAccepted" to true
                        ))

                        // Child fetches on other threads may add to the list at the same time, so
                        // every add is locked.
                        synchronized(usersAccepted) {
                            usersAccepted.add(user)
                        }
                    } else {
                        // Internal user - fetch from Database by UID
                        val job = launch {
                            try {
                                val user = Database.fetchUserWithUid(userId)
                                // Users that are not found, or whose fetch throws, are left out
                                // without notice.
                                if (user != null) {
                                    synchronized(usersAccepted) {
                                        usersAccepted.add(user)
                                    }
                                }
                            } catch (e: Exception) {
                                // Skip user on error
                            }
                        }
                        allJobs.add(job)
                    }
                }

                // Wait for all fetches to complete
                allJobs.joinAll()

                // Completion runs on the main thread in this branch.
                withContext(Dispatchers.Main) {
                    completion(usersAccepted)
                }
            }
        } else {
            completion(ArrayList())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        // A cancelled read reports an empty list, the same as a missing node.
        completion(ArrayList())
    }
}
