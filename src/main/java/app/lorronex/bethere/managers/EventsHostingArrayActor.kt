/*
 * Tracks hosted events in two lists, the events and their IDs, kept in step under one Mutex so
 * that concurrent coroutines never interleave updates. An append skips an ID already present and,
 * unless it is part of the initial load, posts the new event to EventsHostingManager's
 * notification. Reads return snapshot copies.
 */
package app.lorronex.bethere.managers

import app.lorronex.bethere.model.Event
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventsHostingArrayActor {

    private val mutex = Mutex()
    private val hostedEvents = mutableListOf<Event>()
    private val hostedEventIDs = mutableListOf<String>()

    suspend fun append(event : Event, isInitialLoad : Boolean) {

        mutex.withLock {

            if (event.eventID !in hostedEventIDs) {
                // If the event isn't already in the array, then add it (prevents duplicates)
                hostedEvents.add(event)
                hostedEventIDs.add(event.eventID)


                // Initial loads add events silently, so only events arriving later trigger the
                // notification.
                if (!isInitialLoad) {
                    EventsHostingManager.newEventHostedNotification.postValue(event)
                }
            }

        }
    }

    suspend fun remove(userUID: String) {
        mutex.withLock {
            // Both lists are filtered by the same ID, so they stay aligned.
            hostedEvents.removeAll { it.eventID == userUID }
            hostedEventIDs.removeAll { it == userUID }
        }
    }

    suspend fun getHostedEvents() : List<Event> {
        return mutex.withLock { hostedEvents.toList() }
    }

    suspend fun getHostedEventIDs() : List<String> {
        return mutex.withLock { hostedEventIDs.toList() }
    }

    suspend fun removeAllHostedEvents() {
        mutex.withLock {
            hostedEvents.clear()
            hostedEventIDs.clear()
        }
    }


}
