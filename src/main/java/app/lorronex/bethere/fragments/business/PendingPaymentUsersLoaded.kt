package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User

/**
 * Processes the list of users who have requested payment but have not yet been verified.
 *
 * Cross-compares [pendingUsers] against [fragment]'s current verified-payment list and only
 * adds users whose UIDs are not already in it. Reloads all four adapters and kicks off live
 * listeners once the initial state is built.
 */
internal class PendingPaymentUsersLoaded(
    private val fragment: VerifyPaymentFragment
) : (ArrayList<User>) -> Unit {

    /**
     * Adds non-duplicate [pendingUsers] to the pending-payment list, reloads all four adapters,
     * and attaches live listeners for all subsequent data changes.
     *
     * @param pendingUsers List of [User] objects with unreviewed payments.
     */
    override fun invoke(pendingUsers: ArrayList<User>) {
        // This assumes VerifiedUsersLoaded filled the verified list before this step. A set gives
        // constant-time lookups in the filter.
        val verifiedIds = fragment.verifiedPaymentUsers.map { it.user.uid }.toSet()
        fragment.pendingPaymentUsers.addAll(pendingUsers.filter { it.uid !in verifiedIds })

        // All five fetches have finished by this point, so each adapter is refreshed once with the
        // complete initial state.
        fragment.reloadPendingAccessRecyclerView()
        fragment.reloadAcceptedAccessRecyclerView()
        fragment.reloadPendingPaymentsRecyclerView()
        fragment.reloadVerifiedPaymentsRecyclerView()

        // Live listeners are attached only after the initial lists are built and shown.
        fragment.observeVerifiedPaymentUsers(fragment.event.eventID)
        fragment.observePendingPaymentUsers(fragment.event.eventID)
        fragment.observeAcceptedAccessUsers(fragment.event.eventID)
        fragment.observePendingAccessUsers(fragment.event.eventID)
        fragment.observeExternalPendingAccess(fragment.event.eventID)
    }
}
