/*
 * Hands the event to the map fragment tagged with the current mapTabCounter so it can open the
 * chat log.
 */
package app.lorronex.bethere

import app.lorronex.bethere.fragments.map.MapFragment
import app.lorronex.bethere.model.Event

fun openChatLog(activity: MainActivity, event: Event) =
    (activity.supportFragmentManager.findFragmentByTag("MAPTAG_$mapTabCounter") as MapFragment).handleOpenChatLog(event)
