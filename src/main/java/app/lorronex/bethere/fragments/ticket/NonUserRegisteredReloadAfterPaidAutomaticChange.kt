/*
 * Reloads the fragment's registered-users list view and does no other work.
 */
package app.lorronex.bethere.fragments.ticket

internal class NonUserRegisteredReloadAfterPaidAutomaticChange(private val fragment: ScanTicketFragment) {
    suspend operator fun invoke() {
        fragment.reloadRegisteredRecyclerView()
    }
}
