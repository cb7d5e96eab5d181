/*
 * Hands the event to the map fragment tagged with the current mapTabCounter so it can open payment
 * verification.
 */
package app.lorronex.bethere

import app.lorronex.bethere.fragments.map.MapFragment
import app.lorronex.bethere.model.Event

fun openVerifyPayment(activity: MainActivity, event: Event) =
    (activity.supportFragmentManager.findFragmentByTag("MAPTAG_$mapTabCounter") as MapFragment).handleOpenVerifyPayment(event)
