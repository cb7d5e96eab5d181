/*
 * Holds a location built from two address lines plus latitude and longitude; every other address
 * field starts as an empty string.
 */
package app.lorronex.bethere.model

import java.io.Serializable

class Place(
    val addressLine0: String,
    val addressLine1: String,
    val latitude: Double,
    val longitude: Double
) :
    Serializable {
    private var address = ""
    var thoroughfare = ""
    var subThoroughfare = ""
    var locality = ""
    private var subLocality = ""
    /**
     * Readable from outside, but only code inside Place can assign it.
     */
    var adminArea = ""
        private set
    private var subAdminArea = ""
    var country = ""
        private set
    private var extras = ""
    private var locale = ""
    private var premises = ""
}
