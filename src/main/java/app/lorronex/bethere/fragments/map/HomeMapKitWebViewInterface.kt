/*
 * Acts as the object a WebView's JavaScript calls into. Its annotated methods relay the map-ready
 * signal, search results and an event ID for scrolling to the listener set by useInterface. That
 * listener must be assigned before the page calls in, or the lateinit read throws. WebView invokes
 * these methods on its own background thread, not the UI thread, so the listener receives calls
 * there.
 */
package app.lorronex.bethere.fragments.map

import android.webkit.JavascriptInterface

class HomeMapKitWebViewInterface {
    val homeMapKitWebViewInterfaceTag = "HomeMapKitWebViewInterfaceTag"
    private lateinit var wb_to_HMKFragment_Interface: WebViewToHomeMapKitFragmentInterface

    fun useInterface(wbInterface: WebViewToHomeMapKitFragmentInterface) {
        wb_to_HMKFragment_Interface = wbInterface
    }


    private fun handleSendSearchResultsInInterface(json: Array<String>) {
        wb_to_HMKFragment_Interface.receiveSearchResults(json)
    }
    private fun handleScrollRecyclerViewToEventInInterface(eventID: String){
        wb_to_HMKFragment_Interface.scrollRecyclerViewToEvent(eventID)
    }

    private fun onMapReady(){
        wb_to_HMKFragment_Interface.mapInitialized()
    }

    @JavascriptInterface
    fun sendEventIdForScrollRecyclerView(eventID: String){
        handleScrollRecyclerViewToEventInInterface(eventID)
    }

    @JavascriptInterface
    fun getSearchResult(json: Array<String>?){
        // A null array from the script is dropped without reaching the listener.
        if (json != null) {
            handleSendSearchResultsInInterface(json)
        }
    }
    @JavascriptInterface
    fun mapReady(){
        onMapReady()
    }
}
