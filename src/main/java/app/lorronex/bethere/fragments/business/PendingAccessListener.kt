package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A listener class that retrieves users whose access requests are pending approval.
 * This class implements the [ValueEventListener] interface to handle data changes
 * in a Firebase database.
 *
 * @param completion A callback function that is invoked with the result,
 * providing the list of users whose access requests are pending.
 */
class PendingAccessListener(private val completion: (ArrayList<User>) -> Unit) :
    ValueEventListener {

    /**
     * Each change event starts a new empty list, so results never carry over between events.
     */
    override fun onDataChange(snapshot: DataSnapshot) {
        val pendingUsers = ArrayList<User>()
        if (snapshot.exists()) {
            // A value that is not a map ends with an empty list instead of a crash.
            val pendingAccessUsers =
                snapshot.value as? Map<String, Any> ?: return completion(ArrayList())
            val jobs = mutableListOf<Job>() // To track jobs that fetch each user

            // Empty and missing results call completion on the delivering thread. Fetched results
            // arrive on Main only after every child job ends.
            CoroutineScope(Dispatchers.IO).launch {
                for ((userID, _) in pendingAccessUsers) {
                    // Launch a coroutine for each user to be fetched
                    val job = launch { addFetchedPendingUser(userID, pendingUsers) }
                    jobs.add(job)
                }

                // Wait for all user-fetching jobs to complete
                jobs.joinAll()

                // Switch to the Main thread to process the results and invoke the completion callback
                withContext(Dispatchers.Main) {
                    completion(pendingUsers)
                }
            }

        } else {
            completion(pendingUsers)
        }
    }

    /**
     * Cancellation reports an empty list, the same as having no pending requests.
     */
    override fun onCancelled(error: DatabaseError) {
        completion(ArrayList())
    }
}
