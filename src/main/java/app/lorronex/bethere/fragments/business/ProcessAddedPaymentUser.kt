package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User
import app.lorronex.bethere.model.VerifiedPaymentUser
import app.lorronex.bethere.utils.Database
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a payment entry map into a [VerifiedPaymentUser] by fetching the
 * user's full [User] record and dispatching the list update to the main thread.
 *
 * Silently discards the entry if the [userId] cannot be resolved to a registered user.
 *
 * @param userData The raw map of the added payment entry; or `null`.
 * @param userId   The UID of the user to resolve.
 * @param fragment The owning [VerifyPaymentFragment].
 */
internal class ProcessAddedPaymentUser(
    private val userData: Map<String, Any?>?,
    private val userId: String,
    private val fragment: VerifyPaymentFragment
) {

    /**
     * Fetches the [User] for [userId] and constructs a [VerifiedPaymentUser].
     *
     * Builds a [VerifiedPaymentUser] from [userData], carrying the external reference, Mercado
     * Pago transaction ID, and selected payment method when those values are present.
     * Dispatches [AddVerifiedPaymentUserAction] to the main thread if successful.
     */
    suspend fun run() {
        // A null entry map means there is no data, so nothing is added.
        val data = userData ?: return

        try {
            // An unknown UID yields null and the entry is dropped without touching any list.
            val user = Database.fetchUserWithUid(userId) ?: return
            // Entries without a string payment method default to "BankTransfer".
            val paymentMethod = data["paymentMethod"] as? String ?: "BankTransfer"
            // Stored numbers may arrive as Long or Double; toLong truncates, and a missing value
            // becomes 0.
            val timestamp = (data["timestamp"] as? Number)?.toLong() ?: 0L
            val externalReference = data["externalReference"] as? String
            // The payment ID may be stored as a string or a number; both become a string, e.g. a
            // Long 12345 becomes "12345".
            val mercadoPagoPaymentID = when (val value = data["mercadoPagoPaymentID"]) {
                is String -> value
                is Number -> value.toString()
                else -> null
            }
            // Set on the fetched User before wrapping so the proof image goes with the verified
            // entry; a missing or non-string value leaves it null.
            user.proofImageUrl = data["proofImageURL"] as? String
            val verifiedUser = VerifiedPaymentUser(
                user,
                externalReference,
                mercadoPagoPaymentID,
                paymentMethod,
                timestamp
            )
            // The list mutations and adapter reloads must run on the main thread, while the fetch
            // above runs in the caller's context.
            withContext(Dispatchers.Main) {
                AddVerifiedPaymentUserAction(fragment, verifiedUser, userId).run()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures while resolving the entry are logged.
            Log.e("ProcessAddedPaymentUser", "Failed to process payment entry for $userId", e)
        }
    }
}
