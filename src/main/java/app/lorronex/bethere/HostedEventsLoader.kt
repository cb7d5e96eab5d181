/*
 * Merges the user's hosted events into the shared events list, skipping any ID already present. It
 * then tells the map that posts were fetched.
 */
package app.lorronex.bethere

import app.lorronex.bethere.managers.EventsHostingManager

class HostedEventsLoader(private val activity: MainActivity) {
    suspend fun load() {
        val hostedEvents = EventsHostingManager.getHostedEventsAsync()
        for (event in hostedEvents) {
            if (events.none { it.eventID == event.eventID }) {
                events.add(event)
            }
        }

        // Uses postValue, so load can finish on any thread.
        activity.mapFragment_fetchedPostsNotification.postValue(Unit)
    }
}
