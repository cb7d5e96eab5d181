/*
 * Records a registration from an external email user, but only if no pending entry has this key.
 * It builds a User from the arguments and adds it to the pending list unless that key is already
 * accepted. For a paid MercadoPago event, it also adds a verified payment entry when the
 * registration has a payment id and timestamp and the user is not yet verified. Both affected
 * views are then reloaded on the main dispatcher.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.EventPaymentMethod
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.User
import app.lorronex.bethere.model.VerifiedPaymentUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VerifyPaymentFragment.handleExternalRegistration(
    name: String,
    key: String,
    locale: String,
    isPaymentAccepted: Boolean,
    isAccessAccepted: Boolean,
    registrationInfo: Map<String, Any>
) {
    // A pending entry with this exact key makes the whole call do nothing, including the payment
    // check and the reloads.
    val userExists = pendingAccessUsers.any { it.uid == key }

    if (!userExists) {
        val externalUser = User(
            mapOf(
                "name" to name,
                "isEmailUser" to true,
                "uid" to key,
                "locale" to locale,
                "isPaymentAccepted" to isPaymentAccepted,
                "isAccessAccepted" to isAccessAccepted
            )
        )

        // An already accepted user gets no pending entry but still goes through the payment check
        // below.
        val accessAlreadyAccepted = acceptedAccessUsers.any { it.uid == key }
        if (!accessAlreadyAccepted) {
            synchronized(pendingAccessUsers) {
                pendingAccessUsers.add(externalUser)
            }
        }

        val alreadyVerified = synchronized(verifiedPaymentUsers) {
            verifiedPaymentUsers.any { it.user.uid == key }
        }

        if (event.eventPriceType == EventPriceType.Paid && !alreadyVerified) {
            if (event.eventPaymentMethod == EventPaymentMethod.MercadoPago) {
                // A missing paymentId becomes an empty string and fails the check below, as does a
                // missing or non-numeric timestamp.
                val paymentId = registrationInfo["paymentId"]?.toString().orEmpty()
                val paymentTimestamp = registrationInfo["paymentTimestamp"] as? Number
                if (paymentId.isNotEmpty() && paymentTimestamp != null) {
                    val verifiedPaymentUser = VerifiedPaymentUser(
                        externalUser,
                        null,
                        paymentId,
                        EventPaymentMethod.MercadoPago.toString(),
                        paymentTimestamp as Long
                    )
                    synchronized(verifiedPaymentUsers) {
                        verifiedPaymentUsers.add(verifiedPaymentUser)
                    }
                }
            }
        }

        withContext(Dispatchers.Main) {
            reloadPendingAccessRecyclerView()
            reloadVerifiedPaymentsRecyclerView()
        }
    }
}
