/*
 * Tracks which events the current user is going to by mirroring a Firebase child list into the
 * shared going-ID list and each loaded event's isGoing flag; additions set both once, and removals
 * clear both.
 */
package app.lorronex.bethere

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class GoingChildListener : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        val eventID = dataSnapshot.key ?: return
        // The going-event loaders also rebuild this list wholesale, so the key may already be
        // present; the check prevents duplicates.
        if (!globalGoingToEventIDs.contains(eventID)) {
            globalGoingToEventIDs.add(eventID)

            events.find{ it.eventID == eventID }?.let {
                it.isGoing = true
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
        events.find{ it.eventID == eventID }?.let {
            it.isGoing = false
        }
        if (globalGoingToEventIDs.contains(eventID)) {
            globalGoingToEventIDs.remove(eventID)
        }
    }
}
