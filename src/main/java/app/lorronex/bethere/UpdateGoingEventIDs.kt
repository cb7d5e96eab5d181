package app.lorronex.bethere

import app.lorronex.bethere.managers.EventsGoingManager

// waits for the ids of the events that the user is going to and then replaces the local cache with them
suspend fun updateGoingEventIDs() {
    // Fetched before clearing, so a failed fetch leaves the old cache intact.
    val temp = EventsGoingManager.getGoingEventIDsAsync()
    globalGoingToEventIDs.clear()
    globalGoingToEventIDs.addAll(temp)
}
