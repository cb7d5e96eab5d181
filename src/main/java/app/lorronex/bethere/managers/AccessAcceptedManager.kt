/*
 * Keeps a local list of accepted-access event IDs for one user in step with the Firebase node
 * access-accepted-events/<userID>. configure stores the scope and reference, then reads the node
 * once. It then attaches a child listener, which feeds additions and removals into
 * accessAcceptedActor. loadGeneration ties each one-shot read to the configure call that started
 * it, so a read that completes after stopListening attaches nothing. Callers can read the current
 * IDs through getAccessAcceptedEventIDsAsync.
 */
package app.lorronex.bethere.managers

import androidx.lifecycle.MutableLiveData
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object AccessAcceptedManager {
    /**
     * Kept so that stopListening can clear the actor in the same scope that configure received;
     * while this is null, stopListening leaves the actor's contents as they are.
     */
    var scope: CoroutineScope? = null
    internal val accessAcceptedActor = AccessAcceptedArrayActor()

    private var accessAcceptedChildEventListener: ChildEventListener? = null
    /**
     * Bumped by every load and by stopListening, and each load captures its own value. Example:
     * configure makes it 1, then stopListening runs before get() returns and makes it 2, so that
     * callback sees 1 != 2 and attaches no listener.
     */
    @Volatile private var loadGeneration = 0

    /**
     * Set only by configure, so calling startListening first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var databaseRef: DatabaseReference

    val accessAcceptedInitialLoadCompleteNotification: MutableLiveData<Unit> by lazy {
        MutableLiveData<Unit>()
    }

    val newAccessAcceptedNotification: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    val accessAcceptedRemovedNotification: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    fun configure(
        currentUserID: String,
        coroutineScope: CoroutineScope
    ) {

        scope = coroutineScope

        val databaseReference = FirebaseDatabase.getInstance().reference

        databaseRef = databaseReference.child("access-accepted-events").child(currentUserID)

        initialAccessAcceptedLoadAndThenListen(
            coroutineScope
        )

    }

    private fun initialAccessAcceptedLoadAndThenListen(
        coroutineScope: CoroutineScope
    ) {

        val generation = ++loadGeneration
        // The completion notification is posted on every path, including empty data and failure,
        // so observers waiting for the first load are always released.
        databaseRef.get().addOnSuccessListener { dataSnapshot ->

            val dataSnapshotValue =
                dataSnapshot.value as? Map<String, Any>

            if (dataSnapshotValue == null || dataSnapshotValue.isEmpty()) {
                accessAcceptedInitialLoadCompleteNotification.postValue(Unit)
                if (generation == loadGeneration) startListening(coroutineScope)
                return@addOnSuccessListener
            } else {
                coroutineScope.launch {

                    for (accessAcceptedEventIDKey in dataSnapshotValue.keys) {

                        try {
                            // Keys are appended one at a time in a single coroutine, and an
                            // exception on one key is caught so the rest are still appended.
                            accessAcceptedActor.append(
                                accessAcceptedEventIDKey,
                                true
                            )
                        } catch (e: Exception) {

                        }

                    }

                    // Posted with postValue because this runs in a coroutine that may be off the
                    // main thread.
                    accessAcceptedInitialLoadCompleteNotification.postValue(Unit)

                    if (generation == loadGeneration) startListening(
                        coroutineScope
                    )

                }

            }

        }.addOnFailureListener {
            accessAcceptedInitialLoadCompleteNotification.postValue(Unit)

            if (generation == loadGeneration) startListening(
                coroutineScope
            )

        }

    }

    internal fun startListening(
        coroutineScope: CoroutineScope
    ) {

        accessAcceptedChildEventListener = object : ChildEventListener {
            // When a Firebase child listener is attached, it first delivers onChildAdded for every
            // existing child. Keys from the initial load therefore arrive here again, this time
            // with false.
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {

                val accessAcceptedFromSnapshot = dataSnapshot.key ?: return

                coroutineScope.launch {

                    accessAcceptedActor.append(
                        accessAcceptedFromSnapshot,
                        false
                    )

                }

            }

            override fun onChildChanged(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {

                val accessAcceptedEventIDToRemove = dataSnapshot.key ?: return

                coroutineScope.launch {
                    // The actor is updated before the notification is posted, so an observer that
                    // queries the actor no longer finds the removed ID.
                    accessAcceptedActor.remove(
                        accessAcceptedEventIDToRemove
                    )

                    accessAcceptedRemovedNotification.postValue(
                        accessAcceptedEventIDToRemove
                    )

                }

            }

            override fun onChildMoved(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
            }

            override fun onCancelled(databaseError: DatabaseError) {
            }
        }

        databaseRef.addChildEventListener(accessAcceptedChildEventListener!!)

    }

    fun stopListening() {
        // Bumping the generation before anything else stops any pending initial load from
        // attaching a new listener afterwards.
        loadGeneration++
        accessAcceptedChildEventListener?.also {
            databaseRef.removeEventListener(it)
            accessAcceptedChildEventListener = null
        }
        scope?.launch {
            // The clear runs asynchronously, so it may finish after stopListening has returned.
            accessAcceptedActor.removeAllAccessAccepted()
        }
    }

    suspend fun getAccessAcceptedEventIDsAsync(): List<String> {
        return accessAcceptedActor.getAccessAcceptedEventIDs()
    }

}
