package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.VerifiedPaymentUser

/**
 * Processes the list of users whose payment has already been verified.
 *
 * Stores the result in [fragment]'s verified-payment list, then chains into
 * [VerifyPaymentFragment.getUsersPendingPayment] to fetch users with unreviewed payment requests.
 */
internal class VerifiedUsersLoaded(private val fragment: VerifyPaymentFragment) : (List<VerifiedPaymentUser>) -> Unit {

    /**
     * Appends [verifiedUsers] to the verified-payment list and chains into
     * [VerifyPaymentFragment.getUsersPendingPayment].
     *
     * @param verifiedUsers List of [VerifiedPaymentUser] objects.
     */
    override fun invoke(verifiedUsers: List<VerifiedPaymentUser>) {
        // This must be filled before the pending-payment step, which drops UIDs already in this
        // list.
        fragment.verifiedPaymentUsers.addAll(verifiedUsers)
        // Fourth step of the chain (accepted, pending, external pending, verified); pending
        // payment is fetched last.
        fragment.getUsersPendingPayment(fragment.event.eventID, PendingPaymentUsersLoaded(fragment))
    }
}
