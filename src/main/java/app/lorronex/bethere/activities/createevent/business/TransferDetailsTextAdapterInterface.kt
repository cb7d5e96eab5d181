/*
 * Receives a tapped list string together with the list it came from.
 */
package app.lorronex.bethere.activities.createevent.business

interface TransferDetailsTextAdapterInterface {
    fun handleClickInFragment(text: String, textType: TransferDetailsRecyclerType)
}
