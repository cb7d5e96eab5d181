/*
 * After the callable succeeds, the user leaves the pending list and the view is reloaded to match.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User
import com.google.firebase.functions.HttpsCallableResult

internal class TicketEmailSentHandler(
    private val fragment: VerifyPaymentFragment,
    private val user: User
) : (HttpsCallableResult) -> Unit {
    override fun invoke(result: HttpsCallableResult) {
        // Remove from list
        fragment.pendingAccessUsers.removeAll { it.uid == user.uid }

        // Refresh list
        fragment.reloadPendingAccessRecyclerView()
    }
}
