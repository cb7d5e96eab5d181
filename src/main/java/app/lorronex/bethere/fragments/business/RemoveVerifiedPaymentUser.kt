package app.lorronex.bethere.fragments.business

/**
 * Removes a user from the verified-payment list.
 *
 * Filters the verified list with [VerifiedUserIdMatcher] and reloads the
 * paid-guest adapter. Nothing is removed if the UID is not found.
 *
 * @param fragment The owning [VerifyPaymentFragment].
 * @param userId   The UID of the user whose payment was deleted.
 */
internal class RemoveVerifiedPaymentUser(
    private val fragment: VerifyPaymentFragment,
    private val userId: String
) {

    /** Removes the matching user from [fragment.verifiedPaymentUsers] and reloads the adapter. */
    fun run() {
        // Removes every entry with this UID, including duplicates. Only the verified adapter
        // reloads; the pending lists stay unchanged.
        fragment.verifiedPaymentUsers.removeAll(VerifiedUserIdMatcher(userId))
        fragment.reloadVerifiedPaymentsRecyclerView()
    }
}
