/*
 * Keeps a list of pending-access event IDs behind one coroutine Mutex, so changes from concurrent
 * suspending callers never interleave.
 */
package app.lorronex.bethere.managers

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccessPendingArrayActor {

    private val mutex = Mutex()
    private var accessPendingEventIDs = mutableListOf<String>()

    suspend fun append(eventID: String, isInitialLoad: Boolean) {
        mutex.withLock {
            // A duplicate ID is ignored entirely, so it never posts a second notification.
            if (!accessPendingEventIDs.contains(eventID)) {
                accessPendingEventIDs.add(eventID)
                // IDs added during the initial load are stored but not announced.
                if (!isInitialLoad) {
                    AccessPendingManager.newAccessPendingNotification.postValue(eventID)
                }
            }
        }
    }

    suspend fun remove(eventID: String) {
        mutex.withLock {
            accessPendingEventIDs.removeAll { it == eventID }
        }
    }

    suspend fun getAccessPendingEventIDs(): List<String> {
        mutex.withLock {
            // Returns a copy, so callers never see later changes.
            return accessPendingEventIDs.toList()
        }
    }

    suspend fun removeAllAccessPending() {
        mutex.withLock {
            accessPendingEventIDs.clear()
        }
    }
}
