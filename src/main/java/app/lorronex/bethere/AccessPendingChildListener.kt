/*
 * Keeps the shared pending-ID list and each loaded event's pending flag in step with a Firebase
 * child list: an added key is recorded once and flagged, and a removed key is unflagged and
 * dropped.
 */
package app.lorronex.bethere

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class AccessPendingChildListener : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val eventID = dataSnapshot.key ?: return
        // Firebase calls onChildAdded for every existing child when the listener attaches, so this
        // check keeps repeated keys out of the list.
        if (!currentUserAccessPendingEventIDs.contains(eventID)) {
            currentUserAccessPendingEventIDs.add(eventID)

            events.find{ it.eventID == eventID }?.let {
                it.isAccessPending = true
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
        // The flag is cleared even when the ID was never recorded.
        val eventID = dataSnapshot.key ?: return
        events.find{ it.eventID == eventID }?.let {
            it.isAccessPending = false
        }
        if (currentUserAccessPendingEventIDs.contains(eventID)) {
            currentUserAccessPendingEventIDs.remove(eventID)
        }
    }
}
