package app.lorronex.bethere.fragments.map

import android.location.Location
import android.webkit.GeolocationPermissions

// Stores the user's location on the fragment, then grants the WebView geolocation permission
class GeolocationPromptCallback(private val fragment: MapFragment, private val callback: GeolocationPermissions.Callback, private val origin: String?) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        // A null location leaves the stored coordinates and the flag unchanged.
        if ((location != null)) {
            fragment.currentUserLatitude = location.latitude
            fragment.currentUserLongitude = location.longitude
            fragment.isCurrentUserLocationSet = true
        }
    
        // Permission is granted on every call, even without a location. Passing false means the
        // grant is not retained.
        callback.invoke(origin, true, false)
    }
}
