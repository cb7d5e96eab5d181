/*
 * Turns a Firebase snapshot of externally registered users into a list of pending-access users and
 * hands it to a completion callback. Each change rebuilds the list from scratch. An IO coroutine
 * starts one child job per verified, named entry; each job builds a User, skips users already in
 * the fragment's accepted list, and for paid MercadoPago events may record a verified payment on
 * the fragment. Once all child jobs finish, the callback gets the list on the main thread, while
 * missing data, a non-map value or a cancelled query deliver an empty list directly.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.EventPaymentMethod
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.User
import app.lorronex.bethere.model.VerifiedPaymentUser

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
 * The fragment is read for its event and accepted users, and written to through its
 * verifiedPaymentUsers list, which is locked on each access here.
 */
internal class ExternalPendingAccessListener(
    private val completion: (ArrayList<User>) -> Unit,
    private val fragment: VerifyPaymentFragment
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {

        // Refetch all external users
        val externalPendingAccessUsers: ArrayList<User> = ArrayList()
        if (snapshot.exists()) {
            @Suppress("UNCHECKED_CAST")
            val externalPendingUsers: Map<String, Any>? =
                snapshot.value as? Map<String, Any>
            if (externalPendingUsers != null) {
                // Only the outer coroutine adds to this list, and it joins the list before
                // delivery, so the list holds every child job for this snapshot.
                val jobs: ArrayList<Job> = arrayListOf()
                CoroutineScope(Dispatchers.IO).launch {
                    for ((key, value) in externalPendingUsers) {
                        @Suppress("UNCHECKED_CAST")
                        val values: Map<String, Any?>? = value as? Map<String, Any?>
                        val name = values?.get("name") as? String
                        val email = values?.get("email") as? String
                        // Missing or mistyped flags default to false, so such entries are skipped
                        // or treated as not accepted; a missing locale falls back to "es".
                        val verified = values?.get("verified") as? Boolean ?: false
                        val locale = values?.get("locale") as? String ?: "es"
                        val paymentAccepted = values?.get("isPaymentAccepted") as? Boolean ?: false
                        val accessAccepted = values?.get("isAccessAccepted") as? Boolean ?: false

                        if (verified && name != null) {

                            // Child coroutines run concurrently on the IO dispatcher, hence the
                            // locks around the shared lists below.
                            val launch = launch {
                                val user = User(
                                    mapOf(
                                        "name" to name,
                                        "isEmailUser" to true,
                                        "uid" to key,
                                        "locale" to locale,
                                        "isPaymentAccepted" to paymentAccepted,
                                        "isAccessAccepted" to accessAccepted
                                    )
                                )

                                // Only list users that have not already been accepted
                                if (!fragment.acceptedAccessUsers.any { it.uid == key }) {
                                    synchronized(externalPendingAccessUsers) {
                                        externalPendingAccessUsers.add(user)
                                    }
                                }

                                // Payment recording sits outside the accepted-user check, so it
                                // also runs for users already accepted.
                                if (fragment.event.eventPriceType == EventPriceType.Paid) {
                                    when (fragment.event.eventPaymentMethod) {
                                        EventPaymentMethod.MercadoPago -> {
                                            val paymentId = values?.get("paymentId").toString()
                                            val paymentTimestamp = values?.get("paymentTimestamp") as? Number

                                            val isAlreadyVerified =
                                                synchronized(fragment.verifiedPaymentUsers) {
                                                    fragment.verifiedPaymentUsers.any { it.user.uid.replace(",", ".") == email }
                                                }

                                            // A payment is added only when no verified entry
                                            // matches the email and both the payment ID and
                                            // timestamp are present.
                                            if (!isAlreadyVerified && paymentId.isNotEmpty() && paymentTimestamp != null) {
                                                val paymentMethod =
                                                    EventPaymentMethod.MercadoPago.toString()
                                                synchronized(fragment.verifiedPaymentUsers) {
                                                    fragment.verifiedPaymentUsers.add(
                                                        VerifiedPaymentUser(
                                                            user,
                                                            null,
                                                            paymentId,
                                                            paymentMethod,
                                                            paymentTimestamp as Long
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                        else -> {

                                        }
                                    }
                                }
                            }

                            jobs.add(launch)
                        }
                    }

                    // Waiting for every child job makes the callback see all additions rather than
                    // a partial list.
                    jobs.joinAll()

                    withContext(Dispatchers.Main) {
                        // Deliver the collected pending users on the main thread
                        completion(externalPendingAccessUsers)
                    }
                }
            } else {
                // A snapshot whose value is not a map is treated as having no pending users.
                completion(arrayListOf())
            }
        } else {
            completion(arrayListOf())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        // A cancelled or failed query also yields an empty list, so the caller still receives a
        // callback.
        completion(arrayListOf())
    }
}
