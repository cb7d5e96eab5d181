/*
 * Mirrors the Firebase child list this listener is attached to: each added key is recorded once in
 * the shared accepted-ID list, and the matching loaded event, if any, is marked accepted and no
 * longer pending.
 */
package app.lorronex.bethere

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class AccessAcceptedChildListener : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val eventID = dataSnapshot.key ?: return
        if (!currentUserAccessAcceptedEventIDs.contains(eventID)) {
            currentUserAccessAcceptedEventIDs.add(eventID)

            // Events not loaded yet keep their flags; only the ID list records them.
            events.find{ it.eventID == eventID }?.let {
                it.isAccessAccepted = true
                it.isAccessPending = false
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
    }
}
