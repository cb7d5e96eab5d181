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

/**
 * A listener class that retrieves users whose payment status is pending.
 *
 * This class implements the [ValueEventListener] interface to handle data changes
 * in a Firebase database. It processes user data and determines if their payment
 * requests are pending, including checking if they are email-based users.
 *
 * @param completion A callback function that is invoked with the result,
 * providing the list of users whose payment requests are pending.
 * @param fragment The fragment associated with the payment verification process.
 */
class PendingPaymentListener(
    private val completion: (ArrayList<User>) -> Unit,
    private val fragment: VerifyPaymentFragment
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        val pendingUsers = ArrayList<User>()

        if (snapshot.exists()) {
            // Cast the snapshot value to a map of user IDs and data
            val requestedPaymentUsers = snapshot.value as?
                    Map<String, Map<String, Any>> ?: return completion(ArrayList())
            // To track jobs that fetch each user
            val jobs = mutableListOf<Job>()

            CoroutineScope(Dispatchers.IO).launch {
                for ((userID, userData) in requestedPaymentUsers) {
                    val job = launch {
                        // Keys store emails with ',' in place of '.', because Firebase keys cannot
                        // contain '.', so the address is restored before it is checked.
                        val sanitizedUserID = userID.replace(",", ".")

                        // Check if the userID represents a valid email
                        if (fragment.isValidEmail(sanitizedUserID)) {
                            // If it is, fetch user data from what's inside
                            val proofURL = userData["proofImageURL"] as? String
                            val name = userData["name"] as? String
                            // Email entries without both a proof URL and a name are dropped
                            // silently.
                            if (proofURL == null || name == null) return@launch

                            // Entries with no stored locale default to "es".
                            val locale = userData["locale"] as? String ?: "es"
                            // The uid keeps the raw comma form of the key, not the restored email.
                            val user =
                                User(
                                    mapOf(
                                        "name" to name, "isEmailUser" to true,
                                        "uid" to userID, "locale" to locale,
                                        "isPaymentAccepted" to false
                                    )
                                )
                            user.proofImageUrl = proofURL

                            // Jobs run concurrently on IO threads, so every write to the shared
                            // list is locked.
                            synchronized(pendingUsers) {
                                pendingUsers.add(user)
                            }
                        } else {
                            // Else use uid to fetch user
                            try {
                                // A uid with no stored user is skipped rather than reported.
                                val user = Database.fetchUserWithUid(userID) ?: return@launch
                                val proofURL = userData["proofImageURL"] as? String
                                if (proofURL == null) return@launch
                                user.proofImageUrl = proofURL

                                // Update the verifiedPaymentUsers list in the fragment
                                synchronized(fragment.verifiedPaymentUsers) {
                                    // The proof URL is also copied into the fragment's matching
                                    // verified entry. Only the first entry with this uid is
                                    // updated.
                                    val index =
                                        fragment.verifiedPaymentUsers.indexOfFirst { it.user.uid == userID }
                                    if (index != -1) {
                                        fragment.verifiedPaymentUsers[index].user.proofImageUrl =
                                            proofURL
                                    }
                                }

                                synchronized(pendingUsers) {
                                    pendingUsers.add(user)
                                }
                            } catch (e: Exception) {
                                // A failed fetch drops only this user, and the other jobs still
                                // finish.
                                println("Failed to fetch user with UID: $userID, error: ${e.message}")
                            }
                        }
                    }
                    jobs.add(job)
                }
                // Completion must wait for every job, or users still being fetched would be
                // missing.
                jobs.joinAll()

                withContext(Dispatchers.Main) {
                    completion(pendingUsers)
                }
            }
        } else {
            completion(pendingUsers)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        println("Failed to fetch users pending for payment: ${error.toException()}")
        // A failed read is logged and reported as an empty list.
        completion(ArrayList())
    }
}
