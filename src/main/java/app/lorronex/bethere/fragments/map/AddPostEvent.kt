/*
 * Builds an Event from a post map and its key and appends it to the shared events list. It then
 * offers the event to checkIfAddEventToMap, and any failure is only printed.
 */
package app.lorronex.bethere.fragments.map

import app.lorronex.bethere.events
import app.lorronex.bethere.utils.Database

suspend fun MapFragment.addPostEvent(eventDict: Map<String, Any>, key: String) {
    try {
        val event = Database.createEvent(
            eventDict, key,
            "gpBrD-HsvAvlXxQOc2nqdBqQW5w4G_dQ5qq4Id4h-no")

        events.add(event)
        checkIfAddEventToMap(event)

    } catch (e: Throwable) {
        println("Error processing event: $e")
    }
}
