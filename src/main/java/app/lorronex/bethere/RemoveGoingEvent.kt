/*
 * Refreshes the going-ID list from EventsGoingManager, drops the event with this ID from the
 * shared list and tells the map to remove it.
 */
package app.lorronex.bethere

import app.lorronex.bethere.managers.EventsGoingManager

suspend fun removeGoingEvent(
    eventID: String,
    activity: MainActivity
) {
    val newEventIds = EventsGoingManager.getGoingEventIDsAsync()
    globalGoingToEventIDs.clear()
    globalGoingToEventIDs.addAll(newEventIds)
    app.lorronex.bethere.events.removeAll { it.eventID == eventID }

    activity.mapFragmentRemoveEventNotification.postValue(eventID)
}
