/*
 * Holds a duplicate-free list of event IDs behind one Mutex, so every call must come from a
 * coroutine, and announces newly appended IDs unless they arrive during initial load.
 */
package app.lorronex.bethere.managers

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PaymentAcceptedArrayActor {
    private val mutex = Mutex()
    private var paymentAcceptedEventIDs = mutableListOf<String>()

    suspend fun append(eventID: String, isInitialLoad: Boolean) {
        mutex.withLock {
            // A repeated ID is ignored entirely, so no second notification is posted for it.
            if (!paymentAcceptedEventIDs.contains(eventID)) {
                paymentAcceptedEventIDs.add(eventID)

                if (!isInitialLoad) {
                    PaymentAcceptedManager.newPaymentAcceptedNotification.postValue(eventID)
                }
            }
        }
    }

    suspend fun remove(eventID: String) {
        mutex.withLock {
            paymentAcceptedEventIDs.removeAll { it == eventID }
        }
    }

    suspend fun getPaymentAcceptedEventIDs(): List<String> {
        mutex.withLock {
            // Returns a copy, so callers can read it after the lock is released.
            return paymentAcceptedEventIDs.toList()
        }
    }

    suspend fun removeAllPaymentAccepted() {
        mutex.withLock {
            paymentAcceptedEventIDs.clear()
        }
    }
}
