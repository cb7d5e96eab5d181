/*
 * Mirrors a Firebase child list of payment-accepted event keys into the shared ID list and the
 * flags of the matching loaded event.
 */
package app.lorronex.bethere

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class PaymentAcceptedChildListener : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val eventID = dataSnapshot.key ?: return
        if (!currentUserPaymentAcceptedEventIDs.contains(eventID)) {
            currentUserPaymentAcceptedEventIDs.add(eventID)
            // Acceptance replaces pending, so both flags are set together; an event not loaded yet
            // is only recorded by ID.
            events.find { it.eventID == eventID }?.apply {
                isPaymentAccepted = true
                isPaymentPending = false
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
        // Only the accepted flag is cleared; the pending flag stays false unless the pending
        // listener sees the key added again.
        events.find { it.eventID == eventID }?.let {
            it.isPaymentAccepted = false
        }
        if (currentUserPaymentAcceptedEventIDs.contains(eventID)) {
            currentUserPaymentAcceptedEventIDs.remove(eventID)
        }
    }
}
