/*
 * Turns one pending-payment snapshot into a User, adds it to the fragment's pendingPaymentUsers,
 * and then reloads that list's view on the main thread. When fragment.isValidEmail accepts the
 * email built from userID and the snapshot holds both name and proofImageURL, the User is built
 * directly from the snapshot. In every other case the stored user is fetched by uid instead.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.DataSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PendingPaymentUserAdder(
    private val dataSnapshot: DataSnapshot,
    private val userID: String,
    private val fragment: VerifyPaymentFragment
) {
    suspend fun execute() {
        val userMap = dataSnapshot.value as? Map<*, *>
        val proofImageURL = userMap?.get("proofImageURL") as? String
        val name = userMap?.get("name") as? String
        val email = userID.replace(",", ".")

        if (fragment.isValidEmail(email) && proofImageURL != null && name != null) {
            // A missing locale defaults to es.
            val locale = userMap?.get("locale") as? String ?: "es"
            val user = User(
                mapOf(
                    "name" to name,
                    "isEmailUser" to true,
                    "uid" to userID,
                    "locale" to locale,
                    "isPaymentAccepted" to false
                )
            )
            user.proofImageUrl = proofImageURL
            synchronized(fragment.pendingPaymentUsers) {
                fragment.pendingPaymentUsers.add(user)
            }
            withContext(Dispatchers.Main) {
                fragment.reloadPendingPaymentsRecyclerView()
            }
        } else {
            // The fallback still attaches the snapshot's proofImageURL to the fetched user, even
            // when that URL is null.
            try {
                val user = Database.fetchUserWithUid(userID)
                if (user != null) {
                    user.proofImageUrl = proofImageURL
                    synchronized(fragment.pendingPaymentUsers) {
                        fragment.pendingPaymentUsers.add(user)
                    }
                    withContext(Dispatchers.Main) {
                        fragment.reloadPendingPaymentsRecyclerView()
                    }
                }
            } catch (e: Exception) {
                // Failures are only printed, and nothing is added or reloaded.
                println("Failed to fetch user with UID: $userID, error: ${e.message}")
            }
        }
    }
}
