/*
 * Keeps the events the user is going to in two parallel lists, one of events and one of their IDs,
 * with every read and write serialized through a single coroutine mutex. The ID list blocks
 * duplicate appends, and reads return copies so callers never hold the live lists.
 */
package app.lorronex.bethere.managers

import app.lorronex.bethere.model.Event
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventsGoingArrayActor {
    private val mutex = Mutex()

    private var eventsGoing: MutableList<Event> = mutableListOf()
    private var eventsGoingIDs: MutableList<String> = mutableListOf()

    suspend fun append(event: Event, isInitialLoad: Boolean) {
        mutex.withLock {
            if (!this.eventsGoingIDs.contains(event.eventID))  {
                this.eventsGoing.add(event)
                this.eventsGoingIDs.add(event.eventID)
                // Only appends after the initial load post to EventsGoingManager's notification,
                // so loading existing events stays silent.
                if (!isInitialLoad) {
                    EventsGoingManager.newEventGoingNotification.postValue(event)
                }
            }
        }
    }

    /**
     * Drops every entry whose event ID equals userUID from both lists, keeping them in step.
     */
    suspend fun remove(userUID: String) {
        mutex.withLock {
            this.eventsGoing.removeAll {
                it.eventID == userUID
            }
            this.eventsGoingIDs.removeAll {
                it == userUID
            }
        }
    }

    suspend fun getGoingEvents(): List<Event> {
        mutex.withLock {
            return this.eventsGoing.toList()
        }
    }

    suspend fun getGoingEventIDs(): List<String> {
        mutex.withLock {
            return this.eventsGoingIDs.toList()
        }
    }

    /**
     * Clears both lists under one lock so no reader sees one emptied without the other.
     */
    suspend fun removeAllEventsGoing() {
        mutex.withLock {
            this.eventsGoing.clear()
            this.eventsGoingIDs.clear()
        }
    }
}
