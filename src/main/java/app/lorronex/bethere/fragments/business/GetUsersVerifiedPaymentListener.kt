/*
 * Firebase listener that turns a snapshot mapping user keys to payment details into
 * VerifiedPaymentUser records and hands them to completion. Each entry gets its own coroutine on
 * the IO dispatcher. E-mail keys are built straight from the snapshot data, while other keys are
 * looked up through Database.fetchUserWithUid. The records gather in a shared synchronized list,
 * and completion receives it on the main thread only after every job has joined.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User
import app.lorronex.bethere.model.VerifiedPaymentUser
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Collections

/**
 * The fragment is used here only for its isValidEmail check. Completion receives the finished
 * list, which may be empty.
 */
class GetUsersVerifiedPaymentListener(
    private val completion: (List<VerifiedPaymentUser>) -> Unit,
    private val fragment: VerifyPaymentFragment
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        // With no data, completion runs at once on the calling thread, with no coroutine.
        if (!snapshot.exists()) {
            completion(emptyList())
            return
        }

        val userIDsDictionary = snapshot.value as? Map<String, Any> ?: return

        CoroutineScope(Dispatchers.IO).launch {
            // Filled concurrently by the per-user jobs below
            val fetchedUsers = Collections.synchronizedList(mutableListOf<VerifiedPaymentUser>())

            // Each child job adds at most one record, so the list can be shorter than the map when
            // entries are dropped.
            val fetchJobs = userIDsDictionary.map { (userID, paymentDetails) ->
                launch {
                    // This is null when the value under the key is not a map, so such entries
                    // never produce a record.
                    val paymentDetailsDict = paymentDetails as? Map<String, Any>?

                    // Keys store e-mail addresses with ',' in place of '.'
                    val isEmailUser = fragment.isValidEmail(userID.replace(",", "."))

                    if (isEmailUser) {
                        if (paymentDetailsDict != null) {
                            val proofImageURL = paymentDetailsDict["proofImageURL"] as? String
                            val name = paymentDetailsDict["name"] as? String
                            // A missing or non-numeric timestamp becomes 0, and a fractional
                            // number is truncated by toLong.
                            val timestamp = (paymentDetailsDict["timestamp"] as? Number)?.toLong() ?: 0L

                            // An entry missing either field is dropped silently.
                            if (proofImageURL != null && name != null) {
                                val emailUser = User(mapOf(
                                    "uid" to userID,
                                    "name" to name,
                                    "proofImageURL" to proofImageURL,
                                    "isEmailUser" to true,
                                    "isPaymentAccepted" to true
                                ))
                                // E-mail users always get no external reference, no payment ID and
                                // the fixed method "BankTransfer".
                                fetchedUsers.add(
                                    VerifiedPaymentUser(
                                        emailUser,
                                        null,
                                        null,
                                        "BankTransfer",
                                        timestamp
                                    )
                                )
                            }
                        }
                    } else {
                        // The async is awaited at once, so the fetch runs in order inside this
                        // job, and errors are caught inside it.
                        val deferred = async {
                            try {
                                val user = Database.fetchUserWithUid(userID)
                                if (user != null && paymentDetailsDict != null) {
                                    // A missing payment method defaults to "BankTransfer",
                                    // matching the e-mail branch.
                                    val paymentMethod = paymentDetailsDict["paymentMethod"] as? String ?: "BankTransfer"
                                    val timestamp = (paymentDetailsDict["timestamp"] as? Number)?.toLong() ?: 0L
                                    val externalReference = paymentDetailsDict["externalReference"] as? String
                                    val mercadoPagoPaymentID = paymentDetailsDict["mercadoPagoPaymentID"] as? String

                                    fetchedUsers.add(
                                        VerifiedPaymentUser(
                                            user,
                                            externalReference,
                                            mercadoPagoPaymentID,
                                            paymentMethod,
                                            timestamp
                                        )
                                    )
                                }
                            } catch (error: Exception) {
                                // A failed lookup only logs, and other users' jobs continue.
                                println("Failed to fetch user with UID: $userID, error: ${error.message}")
                            }
                        }
                        deferred.await()
                    }
                }
            }

            // This waits for every child job, so the list is complete before completion runs.
            fetchJobs.joinAll()

            withContext(Dispatchers.Main) {
                // The list order follows the order in which jobs finished, not the snapshot order.
                completion(fetchedUsers)
            }
        }
    }

    override fun onCancelled(error: DatabaseError) {
        println("Failed to fetch users going to event: ${error.toString()}")
        // A cancelled read still calls completion, with an empty list.
        completion(emptyList())
    }
}
