package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User

/**
 * Processes the list of pending-access users.
 *
 * Appends the result to [fragment]'s pending-access list and chains into
 * [VerifyPaymentFragment.getUsersExternalPendingAccess] to continue the data-loading sequence.
 */
internal class PendingAccessLoaded(
    private val fragment: VerifyPaymentFragment
) : (ArrayList<User>) -> Unit {

    /**
     * Appends [pendingAccess] to the pending-access list and chains into
     * [VerifyPaymentFragment.getUsersExternalPendingAccess].
     *
     * @param pendingAccess List of [User] objects with pending access.
     */
    override fun invoke(pendingAccess: ArrayList<User>) {
        // Appends rather than replaces, because the external pending-access step adds to this same
        // list next.
        fragment.pendingAccessUsers.addAll(pendingAccess)
        // Second step of the chain; no adapter reloads until the final step.
        fragment.getUsersExternalPendingAccess(fragment.event.eventID, ExternalPendingAccessLoaded(fragment))
    }
}
