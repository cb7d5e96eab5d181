/*
 * Bridges JavaScript in a WebView to a Kotlin listener: the page calls the @JavascriptInterface
 * methods with coordinates and an address, search results, or a map-loaded flag, and each is
 * passed on to the WebViewToCEWhereMapKitFragmentInterface given to useInterface. useInterface
 * must run before the page calls any bridge method, because the lateinit listener would otherwise
 * throw on first access.
 */
package app.lorronex.bethere.activities.createevent

import android.util.Log
import android.webkit.JavascriptInterface

class CEWhereMapKitWebViewInterface {
    private lateinit var webViewToCEWhereMapKitFragmentInterface: WebViewToCEWhereMapKitFragmentInterface

    fun useInterface(wbInterface: WebViewToCEWhereMapKitFragmentInterface) {
        this.webViewToCEWhereMapKitFragmentInterface = wbInterface
    }

    private fun handleSendLatLongInInterface(lat: String, long: String, address: String) {
        this.webViewToCEWhereMapKitFragmentInterface.receiveLatLong(lat, long, address)
    }

    private fun handleSendSearchResultsInInterface(json: Array<String>) {
        this.webViewToCEWhereMapKitFragmentInterface.receiveSearchResults(json)
    }

    private fun handleIsMapLoadedInInterface() {
        this.webViewToCEWhereMapKitFragmentInterface.isMapLoaded(true)
    }

    @JavascriptInterface
    fun getLatLong(lat: String, long: String, address: String) {
        Log.d("CEWhereMKWBInterface", "lat is $lat, long is $long")
        handleSendLatLongInInterface(lat, long, address)
    }

    @JavascriptInterface
    fun getSearchResult(json: Array<String>?) {
        // A null result array from the page is dropped, and the listener is not called.
        json?.let {
            handleSendSearchResultsInInterface(it)
        }
    }

    @JavascriptInterface
    fun isMapLoaded(completion: String) {
        // Only the exact string "true" reaches the listener; any other value is ignored.
        if (completion == "true") handleIsMapLoadedInInterface()
    }


}
