package app.lorronex.bethere.managers

import androidx.lifecycle.MutableLiveData
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object AccessPendingManager {
    /**
     * Tracks the access-pending event IDs stored under
     * "access-requested-events/<uid>" for the current user.
     */

    private lateinit var databaseRef: DatabaseReference
    private val accessPendingActor = AccessPendingArrayActor()
    private var accessPendingChildEventListener: ChildEventListener? = null
    @Volatile private var loadGeneration = 0
    var scope: CoroutineScope? = null

    // NOTIFICATION
    // Tells observer the initial load is done
    val accessPendingInitialLoadCompleteNotification: MutableLiveData<Unit> by lazy {
        MutableLiveData()
    }
    // Tells observers that a new access pending event has been added.
    val newAccessPendingNotification: MutableLiveData<String> by lazy { MutableLiveData() }
    // Tells observers that an access pending event has been removed.
    val accessPendingRemovedNotification: MutableLiveData<String> by lazy { MutableLiveData() }

    fun configure(currentUserID: String, coroutineScope: CoroutineScope) {
        scope = coroutineScope // store scope to be stopped later.

        databaseRef = FirebaseDatabase.getInstance()
            .reference
            .child("access-requested-events")
            .child(currentUserID)

        initialAccessPendingLoadAndThenListen(coroutineScope)
    }

    private fun initialAccessPendingLoadAndThenListen(coroutineScope: CoroutineScope) {
        // The one-shot get runs before the child listener is attached. Firebase then calls
        // onChildAdded once for every existing child, so each ID from this load reaches append a
        // second time, with false.
        val generation = ++loadGeneration
        databaseRef.get()
            .addOnSuccessListener { snapshot ->

                @Suppress("UNCHECKED_CAST")
                val map = snapshot.value as? Map<String, Any>
                // A missing or non-map value counts as no events. The load-complete notification
                // is still posted so observers are not left waiting.
                if (map == null || map.isEmpty()) {
                    // No access requested events, just start listening.
                    accessPendingInitialLoadCompleteNotification.postValue(Unit)
                    if (generation == loadGeneration) startListening(coroutineScope)
                    return@addOnSuccessListener
                }

                // Save the existing event IDs to the actor.
                coroutineScope.launch {
                    map.keys.forEach { eventID ->
                        try {
                            // Exceptions are dropped per ID so that one failure does not stop the
                            // loop or hold back the load-complete notification.
                            accessPendingActor.append(eventID, true)
                        } catch (e: Exception) {
                        }
                    }

                    // After initial batch: tell UI “my initial load is complete.”
                    accessPendingInitialLoadCompleteNotification.postValue(Unit)

                    // Finally, switch to real-time listening:
                    if (generation == loadGeneration) startListening(coroutineScope)
                }
            }
            .addOnFailureListener {
                // Notify even if initial load fails:
                accessPendingInitialLoadCompleteNotification.postValue(Unit)
                // Start listening:
                if (generation == loadGeneration) startListening(coroutineScope)
            }
    }

    private fun startListening(coroutineScope: CoroutineScope) {
        val childListener = object : ChildEventListener {
            override fun onChildAdded(
                snapshot: DataSnapshot,
                previousChildName: String?
            ) {
                // Snapshots without a key are ignored.
                val key = snapshot.key ?: return
                coroutineScope.launch {
                    accessPendingActor.append(key, false)
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val key = snapshot.key ?: return
                coroutineScope.launch {
                    accessPendingActor.remove(key)
                    // This is posted only after remove returns, in the same coroutine.
                    accessPendingRemovedNotification.postValue(key)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
        }

        // The same instance is kept so stopListening can detach exactly this listener.
        accessPendingChildEventListener = childListener
        databaseRef.addChildEventListener(childListener)
    }

    fun stopListening() {
        loadGeneration++
        accessPendingChildEventListener?.let {
            databaseRef.removeEventListener(it)
            accessPendingChildEventListener = null
        }

        // Clear all requested events:
        scope?.launch {
            // Clearing is launched, so it may finish after stopListening returns. If configure was
            // never called, scope is null and nothing is cleared.
            accessPendingActor.removeAllAccessPending()
        }
    }

    // Returns the event IDs currently held by the actor.
    suspend fun getAccessPendingEventIDsAsync(): List<String> {
        // This suspends until the actor answers.
        return accessPendingActor.getAccessPendingEventIDs()
    }
}
