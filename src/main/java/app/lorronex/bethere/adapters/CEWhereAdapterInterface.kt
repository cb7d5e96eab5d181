package app.lorronex.bethere.adapters

/**
 * Receives the latitude and longitude of the tapped place.
 */
interface CEWhereAdapterInterface {
    fun handlePinAddressInFragment(latitude: Double, longitude: Double)

}
