/*
 * Callback through which the location-details screen hands back the merged address.
 */
package app.lorronex.bethere.fragments.business.editevent

interface EditEventLocationDetailsFragmentInterface {
    fun handleSendAddress(streetAddress: String)
}
