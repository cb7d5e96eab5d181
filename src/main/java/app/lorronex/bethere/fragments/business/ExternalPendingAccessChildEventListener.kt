/*
 * Routes child events of a database node to a VerifyPaymentFragment. Added and changed children go
 * to the supplied registration handler. A removed child drops the matching user from the
 * fragment's pending access list and reloads its view. Moves and cancellations are ignored.
 */
package app.lorronex.bethere.fragments.business

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError

class ExternalPendingAccessChildEventListener(
    private val handleRegistration: (DataSnapshot) -> Unit,
    private val fragment: VerifyPaymentFragment
) : ChildEventListener {
    override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
        handleRegistration(dataSnapshot)
    }

    override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
        handleRegistration(dataSnapshot)
    }

    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
        dataSnapshot.key?.let { key ->
            val uid = key.replace(",", ".")
            synchronized(fragment.pendingAccessUsers) {
                fragment.pendingAccessUsers.removeAll { it.uid == uid }
            }
            fragment.reloadPendingAccessRecyclerView()
        }
    }

    override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) = Unit
    override fun onCancelled(error: DatabaseError) = Unit
}
