package app.lorronex.bethere.fragments.ticket

/**
 * Same as NonUserRegisteredReload5: reloads the registered list on whatever thread the caller
 * uses.
 */
internal class NonUserRegisteredReload6 (private val fragment: ScanTicketFragment) {
    suspend operator fun invoke() {
        fragment.reloadRegisteredRecyclerView()
    }
}
