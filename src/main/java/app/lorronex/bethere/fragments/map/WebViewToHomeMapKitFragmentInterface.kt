/*
 * Map-page callbacks that MapFragment implements: readiness, carousel scrolling, search results.
 */
package app.lorronex.bethere.fragments.map

interface WebViewToHomeMapKitFragmentInterface {
    fun mapInitialized()
    fun scrollRecyclerViewToEvent(eventID: String)
    fun receiveSearchResults(json: Array<String>)
}
