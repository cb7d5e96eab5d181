/*
 * Keeps the shared payment-pending ID list and each loaded event's isPaymentPending flag in step
 * with a Firebase child list: added keys are recorded once and flagged, and removed keys are
 * unflagged and dropped.
 */
package app.lorronex.bethere

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class PaymentPendingChildListener : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val eventID = dataSnapshot.key ?: return
        // Skips keys seen before, since every existing child is replayed when the listener
        // attaches.
        if (!currentUserPaymentPendingEventIDs.contains(eventID)) {
            currentUserPaymentPendingEventIDs.add(eventID)
            events.find { it.eventID == eventID }?.apply {
                isPaymentPending = true
            }
        }
    }

    override fun onCancelled(error: DatabaseError) {
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        val eventID = dataSnapshot.key ?: return
        // The flag is cleared before the list check, so the event is unflagged even if its ID was
        // never recorded.
        events.find { it.eventID == eventID }?.apply {
            isPaymentPending = false
        }
        if (currentUserPaymentPendingEventIDs.contains(eventID)) {
            currentUserPaymentPendingEventIDs.remove(eventID)
        }
    }
}
