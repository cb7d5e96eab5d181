/*
 * Holds a duplicate-free list of event IDs behind a coroutine mutex, so concurrent callers change
 * or read it one at a time. A newly added ID is posted to AccessAcceptedManager's notification
 * unless it came from the initial load.
 */
package app.lorronex.bethere.managers

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccessAcceptedArrayActor {
    private val mutex = Mutex()
    private var accessAcceptedEventIDs = mutableListOf<String>()

    suspend fun append(eventID: String, isInitialLoad: Boolean) {
        mutex.withLock {
            // Repeated IDs are skipped and post nothing.
            if (!accessAcceptedEventIDs.contains(eventID)) {
                accessAcceptedEventIDs.add(eventID)
                if (!isInitialLoad) {
                    AccessAcceptedManager.newAccessAcceptedNotification.postValue(eventID)
                }
            }
        }
    }

    suspend fun remove(eventID: String) {
        mutex.withLock {
            accessAcceptedEventIDs.removeAll { it == eventID }
        }
    }

    suspend fun getAccessAcceptedEventIDs(): List<String> {
        // Returns a copy, so callers can iterate after the lock is released.
        return mutex.withLock { accessAcceptedEventIDs.toList() }
    }

    suspend fun removeAllAccessAccepted() {
        mutex.withLock {
            accessAcceptedEventIDs.clear()
        }
    }
}
