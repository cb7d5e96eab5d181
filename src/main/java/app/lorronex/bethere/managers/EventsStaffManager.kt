/*
 * Keeps the signed-in user's staff event IDs from the Firebase node "staff-events/<user ID>" in an
 * actor, leaving out any event whose co-hosts include that user. configure must run first, since
 * it sets the scope and the lateinit database reference that the rest of the code uses. A one-shot
 * read fills the actor and posts a completion signal, and only then is a child listener attached
 * to handle later additions and removals. stopListening detaches that listener and clears the
 * actor, and getStaffEventIDsAsync reads the actor's current IDs.
 */
package app.lorronex.bethere.managers

import androidx.lifecycle.MutableLiveData
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object EventsStaffManager {
    /**
     * Stored so stopListening can launch the actor clear on it, and null until configure has run.
     */
    var scope: CoroutineScope? = null
    private var eventsStaffChildEventListener: ChildEventListener? = null
    /**
     * Set only in configure, and each listener and read uses it, so nothing here may run before
     * configure.
     */
    private lateinit var databaseRef: DatabaseReference
    private val eventsStaffActor = EventsStaffArrayActor()

    val eventsStaffInitialLoadCompleteNotification: MutableLiveData<Unit> by lazy {
        MutableLiveData<Unit>()
    }

    val newEventStaffNotification: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    val eventsStaffRemovedNotification: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    /**
     * Each call replaces both the stored scope and the reference, then starts a fresh load.
     */
    fun configure(currentUserID: String, coroutineScope: CoroutineScope) {
        scope = coroutineScope
        databaseRef = FirebaseDatabase.getInstance().reference
            .child("staff-events")
            .child(currentUserID)

        initialEventsStaffLoadAndThenListen(coroutineScope)
    }

    /**
     * Every path (empty data, full load, read failure) posts the completion signal and then calls
     * startListening, so observers are always released and the listener is attached only after the
     * initial pass.
     */
    private fun initialEventsStaffLoadAndThenListen(coroutineScope: CoroutineScope) {
        databaseRef.get()
            .addOnSuccessListener { snapshot ->
                val staffMap = snapshot.value as? Map<String, Any>
                // A missing or empty node needs no event fetches, so completion is signalled at
                // once.
                if (staffMap.isNullOrEmpty()) {
                    eventsStaffInitialLoadCompleteNotification.postValue(Unit)
                    startListening(coroutineScope)
                    return@addOnSuccessListener
                }

                // The keys are fetched one after another in a single coroutine, so completion is
                // posted only after every key has been tried, and a failed fetch skips just that
                // ID.
                coroutineScope.launch {
                    staffMap.keys.forEach {
                        try {
                            val currentUserID = currentUser?.uid
                            val event = Database.fetchUserEventWithID(it)
                            // Only events the current user does not co-host are added
                            if (event != null && currentUserID != null &&
                                event.coHosts.none { host -> host.uid == currentUserID }) {
                                eventsStaffActor.append(it, isInitialLoad = true)
                            }
                        } catch (_: Exception) { }
                    }
                    eventsStaffInitialLoadCompleteNotification.postValue(Unit)
                    startListening(coroutineScope)
                }
            }
            .addOnFailureListener {
                // Completion is still signalled on failure so observers waiting for the initial
                // load are not left blocked.
                eventsStaffInitialLoadCompleteNotification.postValue(Unit)
                startListening(coroutineScope)
            }
    }

    /**
     * Firebase calls onChildAdded for every existing child when the listener is attached, so IDs
     * from the initial load arrive here again with isInitialLoad false.
     */
    private fun startListening(coroutineScope: CoroutineScope) {
        eventsStaffChildEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val eventID = snapshot.key ?: return
                val value = snapshot.value
                // Children whose value is not a map are ignored.
                if (value !is Map<*, *>) return

                coroutineScope.launch {
                    try {
                        val currentUserID = currentUser?.uid
                        val event = Database.fetchUserEventWithID(eventID)
                        if (event != null && currentUserID != null) {
                            // Only events the current user does not co-host are added
                            val isCoHost = event.coHosts.any { it.uid == currentUserID }
                            if (!isCoHost) {
                                eventsStaffActor.append(eventID, isInitialLoad = false)
                            }
                        }
                    } catch (_: Exception) { }
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val eventID = snapshot.key ?: return
                coroutineScope.launch {
                    eventsStaffActor.remove(eventID)
                    // The ID is posted only after the actor removal has finished, so observers
                    // that query the actor no longer see it.
                    eventsStaffRemovedNotification.postValue(eventID)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
        }
        databaseRef.addChildEventListener(eventsStaffChildEventListener!!)
    }

    /**
     * The saved scope is kept, so a later configure call is what starts loading again.
     */
    fun stopListening() {
        eventsStaffChildEventListener?.let {
            databaseRef.removeEventListener(it)
            eventsStaffChildEventListener = null
        }
        scope?.launch {
            eventsStaffActor.removeAllEventsStaff()
        }
    }

    suspend fun getStaffEventIDsAsync(): List<String> {
        return eventsStaffActor.getStaffEventIDs()
    }
}
