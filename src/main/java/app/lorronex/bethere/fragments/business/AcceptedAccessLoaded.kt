package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User

/**
 * Processes the list of accepted-access users.
 *
 * Appends the result to [fragment]'s accepted-access list and chains into
 * [VerifyPaymentFragment.getUsersPendingAccess] to continue the data-loading sequence.
 */
internal class AcceptedAccessLoaded(
    private val fragment: VerifyPaymentFragment
) : (ArrayList<User>) -> Unit {

    /**
     * Appends [acceptedAccess] to the accepted-access list and chains into
     * [VerifyPaymentFragment.getUsersPendingAccess].
     *
     * @param acceptedAccess List of [User] objects with accepted access.
     */
    override fun invoke(acceptedAccess: ArrayList<User>) {
        // First result in the sequential load chain; each step starts the next fetch only from its
        // callback.
        fragment.acceptedAccessUsers.addAll(acceptedAccess)
        // No adapter reloads here; PendingPaymentUsersLoaded reloads all of them at the end.
        fragment.getUsersPendingAccess(fragment.event.eventID, PendingAccessLoaded(fragment))
    }
}
