/*
 * Opens an event's chat log in the map fragment tagged by mapTabCounter, and does nothing if that
 * tag holds no MapFragment.
 */
package app.lorronex.bethere

import app.lorronex.bethere.fragments.map.MapFragment
import app.lorronex.bethere.model.Event

fun openChatLogOnMap(activity: MainActivity, event: Event) {
    val currentFragment =
        activity.supportFragmentManager.findFragmentByTag("MAPTAG_$mapTabCounter")
    if (currentFragment is MapFragment) {
        currentFragment.handleOpenChatLog(event)
    }
}
