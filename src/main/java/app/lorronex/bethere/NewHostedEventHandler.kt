/*
 * Adds a newly hosted event to the shared list once per ID and posts it to the map's new-event
 * notification.
 */
package app.lorronex.bethere

import app.lorronex.bethere.model.Event

class NewHostedEventHandler(
    private val newEvent: Event,
    private val activity: MainActivity
) {
    fun handle() {
        if (events.any { it.eventID == newEvent.eventID }) {
            // A duplicate ID exits without notifying.
            return
        }

        events.add(newEvent)
        activity.mapFragmentNewEventNotification.postValue(newEvent)
    }
}
