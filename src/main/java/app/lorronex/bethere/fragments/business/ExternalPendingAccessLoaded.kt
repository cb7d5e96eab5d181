package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User

/**
 * Processes the list of externally-pending access users.
 *
 * Appends the result to [fragment]'s pending-access list and chains into
 * [VerifyPaymentFragment.getUsersVerifiedPayment] to continue the data-loading sequence.
 */
internal class ExternalPendingAccessLoaded(
    private val fragment: VerifyPaymentFragment
) : (ArrayList<User>) -> Unit {

    /**
     * Appends [externalPendingAccessUsers] to the pending-access list and chains into
     * [VerifyPaymentFragment.getUsersVerifiedPayment].
     *
     * @param externalPendingAccessUsers List of [User] objects with external pending access.
     */
    override fun invoke(externalPendingAccessUsers: ArrayList<User>) {
        // Appended to the same list as regular pending access, so both sources share one adapter
        // and the same UID-based removal.
        fragment.pendingAccessUsers.addAll(externalPendingAccessUsers)
        // Third step of the chain; verified users load next so the pending-payment step can
        // exclude them.
        fragment.getUsersVerifiedPayment(fragment.event.eventID, VerifiedUsersLoaded(fragment))
    }
}
