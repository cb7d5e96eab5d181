/*
 * Keeps a duplicate-free list of event IDs awaiting payment, with every read and write serialized
 * through one coroutine Mutex. IDs added outside the initial load are also posted to
 * PaymentPendingManager.newPaymentPendingNotification.
 */
package app.lorronex.bethere.managers

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PaymentPendingArrayActor {

    private val mutex = Mutex()
    private val paymentPendingEventIDs = mutableListOf<String>()

    suspend fun append(eventID: String, isInitialLoad: Boolean) {
        mutex.withLock {
            // An ID already held is skipped, so it never triggers a second notification.
            if (!paymentPendingEventIDs.contains(eventID)) {
                paymentPendingEventIDs.add(eventID)
                if (!isInitialLoad) {
                    PaymentPendingManager.newPaymentPendingNotification.postValue(eventID)
                }
            }
        }
    }

    suspend fun remove(eventID: String) {
        mutex.withLock {
            paymentPendingEventIDs.removeAll { it == eventID }
        }
    }

    suspend fun getPaymentPendingEventIDs(): List<String> {
        return mutex.withLock {
            // Returns a copy, so callers iterate without holding the lock.
            paymentPendingEventIDs.toList()
        }
    }

    suspend fun removeAllPaymentPending() {
        mutex.withLock {
            paymentPendingEventIDs.clear()
        }
    }
}
