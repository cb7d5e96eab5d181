/*
 * Keeps an in-memory set of the events the current user is going to, mirrored from that user's
 * node under "going-events" in Firebase Realtime Database. configure stores the scope and
 * reference, reads the node once, resolves each event ID against "user-posts" and then
 * "business-posts", and appends the built events to the actor with the flag true. It then posts
 * the initial-load notification and attaches a child listener that appends later additions with
 * the flag false and removes deletions. Callers read the collected IDs and events through the
 * actor's suspend methods.
 */
package app.lorronex.bethere.managers

import androidx.lifecycle.MutableLiveData
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

object EventsGoingManager {
    private lateinit var databaseRef: DatabaseReference
    private var eventsGoingChildEventListener: ChildEventListener? = null
    @Volatile
    private var loadGeneration = 0
    var scope: CoroutineScope? = null

    internal val eventsGoingActor = EventsGoingArrayActor()

    val eventsGoingInitialLoadCompleteNotification by lazy { MutableLiveData<Unit>() }
    val newEventGoingNotification by lazy { MutableLiveData<Event>() }
    val eventGoingRemovedNotification by lazy { MutableLiveData<String>() }

    /**
     * databaseRef is lateinit and only set here, so configure must run before startListening.
     */
    fun configure(currentUserID: String, coroutineScope: CoroutineScope, unsplashClientID: String) {
        scope = coroutineScope
        val dbRef = FirebaseDatabase.getInstance().reference.child("going-events").child(currentUserID)
        databaseRef = dbRef

        initialEventsGoingLoadAndThenListen(coroutineScope, unsplashClientID)
    }

    private fun initialEventsGoingLoadAndThenListen(coroutineScope: CoroutineScope, unsplashClientID: String) {
        val databaseRef = databaseRef
        // For example, configure sets the generation to 1 and stopListening raises it to 2 before
        // the read returns, so the callback sees 1 != 2 and posts completion without calling
        // startListening.
        val generation = ++loadGeneration

        databaseRef.get().addOnSuccessListener { snapshot ->
            val dict = snapshot.value as? Map<*, *>
            // A missing node, a non-map value or an empty map all complete the load at once with
            // no events.
            if (dict.isNullOrEmpty()) {
                eventsGoingInitialLoadCompleteNotification.postValue(Unit)
                if (generation == loadGeneration) startListening(coroutineScope, unsplashClientID)
                return@addOnSuccessListener
            }

            coroutineScope.launch {
                val tasks = dict.keys.map { eventID ->
                    async {
                        try {
                            // processInitialEvent only launches a child of this async, and async
                            // completes after its children, so awaitAll still waits for every
                            // fetch.
                            processInitialEvent(eventID.toString(), unsplashClientID)
                        } catch (e: Exception) {
                        }
                    }
                }

                // Wait for all tasks to complete
                tasks.awaitAll()

                eventsGoingInitialLoadCompleteNotification.postValue(Unit)
                if (generation == loadGeneration) startListening(coroutineScope, unsplashClientID)
            }
        }.addOnFailureListener { exception ->
            eventsGoingInitialLoadCompleteNotification.postValue(Unit)
            if (generation == loadGeneration) startListening(coroutineScope, unsplashClientID)
        }
    }

    internal fun startListening(coroutineScope: CoroutineScope, unsplashClientID: String) {
        val databaseRef = databaseRef

        // Firebase also calls onChildAdded once for each child already present when the listener
        // is attached, so events from the initial load arrive here a second time with the flag
        // false.
        eventsGoingChildEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildKey: String?) {
                val eventID = snapshot.key ?: return

                val dbRef = FirebaseDatabase.getInstance().reference.child("user-posts").child(eventID)
                val businessDbRef = FirebaseDatabase.getInstance().reference.child("business-posts").child(eventID)
                coroutineScope.launch(Dispatchers.IO) {
                    // An ID found in neither path, or whose read fails, is dropped without a
                    // notification.
                    val eventDict = fetchInitialEventDict(dbRef) ?: fetchInitialEventDict(businessDbRef) ?: return@launch

                    try {
                        val event = Database.createEvent(eventDict, eventID, unsplashClientID)
                        eventsGoingActor.append(event, false)
                    } catch (e: Exception) {
                    }
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val eventID = snapshot.key ?: return
                // The event is removed before the notification is posted, so observers that query
                // the actor no longer see it.
                coroutineScope.launch {
                    eventsGoingActor.remove(eventID)
                    eventGoingRemovedNotification.postValue(eventID)
                }
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildKey: String?) {}

            override fun onCancelled(error: DatabaseError) {}
        }

        databaseRef.addChildEventListener(eventsGoingChildEventListener as ChildEventListener)
    }

    fun stopListening() {
        // Bumping the counter stops any initial load still in flight from attaching a listener.
        loadGeneration++
        eventsGoingChildEventListener?.let {
            databaseRef.removeEventListener(it)
            eventsGoingChildEventListener = null
        }

        // Clearing runs asynchronously on the scope from the last configure call, and it is
        // skipped if configure never ran.
        scope?.launch {
            eventsGoingActor.removeAllEventsGoing()
        }
    }

    suspend fun getGoingEventIDsAsync(): List<String> {
        return eventsGoingActor.getGoingEventIDs()
    }

    suspend fun getGoingEventsAsync(): List<Event> {
        return eventsGoingActor.getGoingEvents()
    }

    internal fun CoroutineScope.processInitialEvent(eventID: String, unsplashClientID: String) {
        launch(Dispatchers.IO) {
            val databaseRef = FirebaseDatabase.getInstance().reference.child("user-posts").child(eventID)
            val businessDatabaseRef = FirebaseDatabase.getInstance().reference.child("business-posts").child(eventID)

            // User posts take precedence, and business posts are read only when the first lookup
            // gives null.
            val eventDict = fetchInitialEventDict(databaseRef) ?: fetchInitialEventDict(businessDatabaseRef)

            eventDict?.let { processInitialEventDictionary(it, eventID, unsplashClientID) }
        }
    }

    /**
     * This returns null when the node is missing, its value is not a map, or the read throws; the
     * cast does not verify that the keys are strings.
     */
    internal suspend fun fetchInitialEventDict(databaseRef: DatabaseReference): Map<String, Any>? {
        return withContext(Dispatchers.IO) {
            try {
                val snapshot = databaseRef.get().await()
                if (snapshot.exists()) {
                    snapshot.value as? Map<String, Any>
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }
        }
    }

    internal suspend fun processInitialEventDictionary(eventDict: Map<String, Any>, eventID: String, unsplashClientID: String) {
        try {
            val event = Database.createEvent(eventDict, eventID, unsplashClientID)
            // The true flag marks events that came from the initial load.
            eventsGoingActor.append(event, true)
        } catch (e: Exception) {
        }
    }
}
