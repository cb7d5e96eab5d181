/*
 * Adds a newly joined event to the shared list, posts it to the map notification and refreshes the
 * going-ID list from EventsGoingManager; if the event is already present, the call does none of
 * these.
 */
package app.lorronex.bethere

import app.lorronex.bethere.managers.EventsGoingManager
import app.lorronex.bethere.model.Event

suspend fun addGoingEvent(
    newEvent: Event,
    activity: MainActivity
) {
    // Add to global events if not already present
    if (!app.lorronex.bethere.events.any { it.eventID == newEvent.eventID }) {
        app.lorronex.bethere.events.add(newEvent)
        activity.mapFragmentNewEventNotification.postValue(newEvent)
    } else {
        return
    }

    val newEventIds = EventsGoingManager.getGoingEventIDsAsync()
    globalGoingToEventIDs.clear()
    globalGoingToEventIDs.addAll(newEventIds)
}
