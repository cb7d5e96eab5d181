package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.VerifiedPaymentUser

/**
 * Adds a [VerifiedPaymentUser] to the accepted list, removing the user from both
 * the pending-access and pending-payment lists, then refreshes all three views.
 *
 * @param fragment The owning [VerifyPaymentFragment].
 * @param user     The resolved [VerifiedPaymentUser] to add.
 * @param userId   The UID used to remove the user from pending lists.
 */
internal class AddVerifiedPaymentUserAction(
    private val fragment: VerifyPaymentFragment,
    private val user: VerifiedPaymentUser,
    private val userId: String
) {

    /** Executes the list mutations and triggers UI reloads. */
    fun run() {
        // This runs on the main thread when dispatched by ProcessAddedPaymentUser, so the lists
        // and adapters change from one thread.
        fragment.verifiedPaymentUsers.add(user)
        fragment.pendingAccessUsers.removeAll { it.uid == userId }
        fragment.pendingPaymentUsers.removeAll { it.uid == userId }
        // All three lists may have changed, so each adapter reloads only after every mutation
        // above is done.
        fragment.reloadVerifiedPaymentsRecyclerView()
        fragment.reloadPendingPaymentsRecyclerView()
        fragment.reloadPendingAccessRecyclerView()
    }
}
