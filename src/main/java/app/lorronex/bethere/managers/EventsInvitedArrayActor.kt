/*
 * Holds invited event IDs in one list, with every access serialized by a single Mutex. Appending
 * an ID that is already present does nothing. A new ID added outside the initial load is posted to
 * EventsInvitedManager's notification.
 */
package app.lorronex.bethere.managers

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventsInvitedArrayActor {

    private val mutex = Mutex()

    private val eventsInvitedIDs = mutableListOf<String>()

    suspend fun append(eventID : String, isInitialLoad : Boolean) {
        mutex.withLock {
            if (eventID !in eventsInvitedIDs) {

                eventsInvitedIDs.add(eventID)

                if (!isInitialLoad) {
                    EventsInvitedManager.newEventInvitedNotification.postValue(eventID)
                }
            }
        }
    }

    suspend fun remove(eventID: String) {
        mutex.withLock {
            eventsInvitedIDs.removeAll { it == eventID }
        }
    }

    suspend fun getInvitedEventIDs(): List<String> {
        // Returns a copy, so callers can iterate over it while other coroutines change the list.
        return mutex.withLock { eventsInvitedIDs.toList() }
    }

    suspend fun removeAllEventsInvited() {
        mutex.withLock {
            eventsInvitedIDs.clear()
        }
    }


}
