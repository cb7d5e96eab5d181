/*
 * Keeps a duplicate-free list of event IDs behind a coroutine Mutex, so concurrent calls run one
 * at a time; a new ID added outside the initial load is also posted to
 * EventsStaffManager.newEventStaffNotification.
 */
package app.lorronex.bethere.managers

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventsStaffArrayActor {

    private val mutex = Mutex()
    private var eventsStaffIDs = mutableListOf<String>()

    suspend fun append(eventID: String, isInitialLoad: Boolean) =
        mutex.withLock {

            // An ID already present is ignored and sends no notification.
            if (!this.eventsStaffIDs.contains(eventID)) {
                this.eventsStaffIDs.add(eventID)

                if (!isInitialLoad) {
                    EventsStaffManager.newEventStaffNotification.postValue(eventID)
                }
            }
        }

    suspend fun remove(eventID: String) {
        mutex.withLock {
            this.eventsStaffIDs.removeAll { it == eventID }
        }
    }

    suspend fun getStaffEventIDs() =
        mutex.withLock {
            // Returns a copy, so later changes to the list do not reach callers.
            this.eventsStaffIDs.toList()
        }

    suspend fun removeAllEventsStaff() =
        mutex.withLock {
            this.eventsStaffIDs.clear()
        }
}
