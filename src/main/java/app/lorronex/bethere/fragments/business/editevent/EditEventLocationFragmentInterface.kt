/*
 * Callback that returns an address and coordinates, any of which may be null.
 */
package app.lorronex.bethere.fragments.business.editevent

interface EditEventLocationFragmentInterface {
    fun handleSendLocation(streetAddress: String?, streetAddressLatitude: Double?, streetAddressLongitude: Double?)
}
