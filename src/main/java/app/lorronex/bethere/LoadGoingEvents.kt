/*
 * Fetches the user's going events and appends those not already in the shared list by eventID,
 * replaces the going-ID list with a fresh fetch, then signals the map that posts were fetched.
 */
package app.lorronex.bethere

import app.lorronex.bethere.managers.EventsGoingManager

suspend fun loadGoingEvents(activity: MainActivity) {
    val newEvents = EventsGoingManager.getGoingEventsAsync()
    for (newEvent in newEvents) {
        val isPresent = app.lorronex.bethere.events.any { it.eventID == newEvent.eventID }
        if (!isPresent) {
            app.lorronex.bethere.events.add(newEvent)
        }
    }

    val newEventIds = EventsGoingManager.getGoingEventIDsAsync()
    globalGoingToEventIDs.clear()
    globalGoingToEventIDs.addAll(newEventIds)

    activity.mapFragment_fetchedPostsNotification.postValue(Unit)
}
