/*
 * Shows a fetched user's profile in the map fragment tagged by mapTabCounter; the cast throws if
 * that fragment is absent.
 */
package app.lorronex.bethere

import app.lorronex.bethere.fragments.map.MapFragment
import app.lorronex.bethere.model.User

fun openUserProfileOnMap(activity: MainActivity, fetchedUser: User) {
    val currentFragment =
        activity.supportFragmentManager.findFragmentByTag("MAPTAG_$mapTabCounter") as MapFragment
    currentFragment.handleOpenUserProfile(fetchedUser)
}
