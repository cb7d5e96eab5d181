package app.lorronex.bethere.fragments.ticket

/**
 * Same as NonUserRegisteredReloadAfterPaidAutomaticChange: reloads the registered list on
 * whatever thread the caller uses.
 */
internal class NonUserRegisteredReloadAfterPaidManualChange (private val fragment: ScanTicketFragment) {
    suspend operator fun invoke() {
        fragment.reloadRegisteredRecyclerView()
    }
}
