package app.lorronex.bethere

import app.lorronex.bethere.fragments.map.MapFragment
import app.lorronex.bethere.model.Event

// Extension to open the full event in the current map tab's fragment
fun MainActivity.openFullEventOnMap(ev: Event) {
    // The cast throws if no fragment is tagged with the current mapTabCounter.
    val mapFrag = supportFragmentManager.findFragmentByTag("MAPTAG_$mapTabCounter") as MapFragment
    mapFrag.handleOpenFullEvent(ev)
}
