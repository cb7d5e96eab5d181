/*
 * Only reloads the fragment's registered-users list view, changing no data.
 */
package app.lorronex.bethere.fragments.ticket

internal class ReloadRegisteredAfterFreeManualAdd(
    private val fragment: ScanTicketFragment,
) {
    fun run() {
        fragment.reloadRegisteredRecyclerView()
    }
}
