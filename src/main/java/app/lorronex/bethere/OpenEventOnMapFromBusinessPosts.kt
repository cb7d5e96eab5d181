/*
 * Shows a business post's full event in the map fragment tagged by mapTabCounter; the cast throws
 * if that fragment is absent.
 */
package app.lorronex.bethere

import app.lorronex.bethere.fragments.map.MapFragment
import app.lorronex.bethere.model.Event

fun openEventOnMapFromBusinessPosts(activity: MainActivity, event: Event) {
    val currentFragment =
        activity.supportFragmentManager.findFragmentByTag("MAPTAG_$mapTabCounter") as MapFragment
    currentFragment.handleOpenFullEvent(event)
}
