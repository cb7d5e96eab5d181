/*
 * Declares callbacks for search results, a latitude/longitude with address, and a map-loaded flag.
 * receiveSearchResults may throw JSONException.
 */
package app.lorronex.bethere.activities.createevent

import org.json.JSONException

interface WebViewToCEWhereMapKitFragmentInterface {

    @Throws(JSONException::class)
    fun receiveSearchResults(json: Array<String>?)
    fun receiveLatLong(lat: String, longitude: String, address: String)
    fun isMapLoaded(completion: Boolean)

}
