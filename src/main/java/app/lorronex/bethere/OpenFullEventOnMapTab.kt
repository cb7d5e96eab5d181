/*
 * Passes an event to the map tab's MapFragment, found by a tag built from mapTabCounter; nothing
 * happens if no MapFragment has that tag.
 */
package app.lorronex.bethere

import app.lorronex.bethere.fragments.map.MapFragment
import app.lorronex.bethere.model.Event

suspend fun MainActivity.openFullEventOnMapTab(event: Event) {
    (supportFragmentManager.findFragmentByTag("MAPTAG_$mapTabCounter") as? MapFragment)?.let { mapFragment ->
        mapFragment.handleOpenFullEvent(event)
    }
}
