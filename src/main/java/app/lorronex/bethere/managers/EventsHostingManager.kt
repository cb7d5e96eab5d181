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

/**
 * Event hosting manager that provides access to hosted events data (initial load + real-time updates).
 * Listens to the Firebase node events-hosting for the current user and updates the local actor store,
 * then gives functions for accessing that data.
 */
object EventsHostingManager {

    /**
     * postValue lets these be set from background threads. LiveData keeps the last value, so an
     * observer added after completion still receives it.
     */
    val eventsHostingInitialLoadCompleteNotification by lazy { MutableLiveData<Unit>() }
    val newEventHostedNotification by lazy { MutableLiveData<Event>() }
    val eventHostedRemovedNotification by lazy { MutableLiveData<String>() }

    private var eventsHostingChildEventListener: ChildEventListener? = null
    @Volatile private var loadGeneration = 0
    private lateinit var databaseRef: DatabaseReference
    private val eventsHostingActor = EventsHostingArrayActor()

    // Scope used to clear the stored events when listening stops
    var scope: CoroutineScope? = null

    fun configure(currentUserID: String, coroutineScope: CoroutineScope, unsplashClientID: String) {
        scope = coroutineScope

        databaseRef = FirebaseDatabase.getInstance().reference
            .child("events-hosting")
            .child(currentUserID)

        // Start the initial load followed by real-time listening
        initialEventsHostingLoadAndThenListen(coroutineScope, unsplashClientID)
    }

    private fun initialEventsHostingLoadAndThenListen(coroutineScope: CoroutineScope, unsplashClientID: String) {
        val generation = ++loadGeneration
        databaseRef.get().addOnSuccessListener { dataSnapshot ->
            val eventsHostingMap = dataSnapshot.value as? Map<String, Any>

            // A missing node or a non-map value counts as no hosted events. Completion is still
            // posted before listening starts, so observers are never left waiting.
            if (eventsHostingMap.isNullOrEmpty()) {
                // No hosted events to load
                eventsHostingInitialLoadCompleteNotification.postValue(Unit)
                if (generation == loadGeneration) startListening(coroutineScope, unsplashClientID)
                return@addOnSuccessListener
            }

            coroutineScope.launch {
                val deferredResults = eventsHostingMap.keys
                    .map { eventID ->
                        async {
                            try {
                                // Launched as a child of this async, so awaitAll waits for the load
                                processInitialEvent(this, eventID, unsplashClientID)
                            } catch (e: Exception) {
                                // Ignore errors and continue with other events
                            }
                        }
                    }

                // Wait for all initial event loads to complete
                deferredResults.awaitAll()

                // Signal initial load completion
                eventsHostingInitialLoadCompleteNotification.postValue(Unit)

                // Begin real-time listening after initial load
                if (generation == loadGeneration) startListening(coroutineScope, unsplashClientID)
            }
        }.addOnFailureListener {
            // If initial load fails, still signal completion and begin real-time listening
            eventsHostingInitialLoadCompleteNotification.postValue(Unit)
            if (generation == loadGeneration) startListening(coroutineScope, unsplashClientID)
        }
    }

    internal fun startListening(coroutineScope: CoroutineScope, unsplashClientID: String) {
        eventsHostingChildEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val eventID = snapshot.key ?: return

                // Get full event data from the user-posts node

                val eventRef = FirebaseDatabase.getInstance().reference
                    .child("user-posts")
                    .child(eventID)

                // Only user-posts is read here, unlike the initial load, so an ID that exists only
                // under business-posts adds nothing.
                eventRef.get().addOnSuccessListener { eventSnapshot ->
                    if (!eventSnapshot.exists()) {
                        return@addOnSuccessListener
                    }

                    val eventDict = eventSnapshot.value as? Map<String, Any> ?: return@addOnSuccessListener

                    // Process single snapshot with background processing
                    coroutineScope.launch(Dispatchers.IO) {
                        try {
                            val event = Database.createEvent(eventDict, eventID, unsplashClientID)
                            // Passes false where the initial load passes true for the same kind of
                            // event.
                            eventsHostingActor.append(event, false)
                        } catch (e: Exception) {
                            // Handle error silently
                        }
                    }
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                // Not handled
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val eventID = snapshot.key ?: return

                // Remove from list and notify observers
                coroutineScope.launch {
                    eventsHostingActor.remove(eventID)
                    // Posted only after remove returns, so observers that query the store see the
                    // ID already gone.
                    eventHostedRemovedNotification.postValue(eventID)
                }
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                // Not handled
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Errors are ignored
            }
        }

        // The listener is kept in a field so that stopListening can detach this exact instance.
        databaseRef.addChildEventListener(eventsHostingChildEventListener!!)
    }

    fun stopListening() {
        loadGeneration++
        // With no listener attached, databaseRef is not touched, and a second call skips the
        // detach.
        eventsHostingChildEventListener?.let { listener ->
            databaseRef.removeEventListener(listener)
            eventsHostingChildEventListener = null
        }

        // scope is null until configure runs, and in that case nothing is cleared.
        scope?.launch {
            eventsHostingActor.removeAllHostedEvents()
        }
    }

    suspend fun getHostedEventsAsync(): List<Event> {
        return eventsHostingActor.getHostedEvents()
    }

    suspend fun getHostedEventIDsAsync(): List<String> {
        return eventsHostingActor.getHostedEventIDs()
    }

    /**
     * Loads a hosted event for the initial load, looking in user-posts first and then in
     * business-posts, and adds it to the store.
     */
    private fun processInitialEvent(coroutineScope: CoroutineScope, eventID: String, unsplashClientID: String?) {
        coroutineScope.launch(Dispatchers.IO) {
            // Get event post data from either user-posts or business-posts

            val userPostRef = FirebaseDatabase.getInstance().reference
                .child("user-posts")
                .child(eventID)
            val businessPostRef = FirebaseDatabase.getInstance().reference
                .child("business-posts")
                .child(eventID)

            // business-posts is read only when the user-posts lookup yields null, which covers a
            // missing node, a non-map value or a failed read.
            val eventDict = fetchInitialEventDict(userPostRef) ?: fetchInitialEventDict(businessPostRef)

            eventDict?.let {
                // The only caller passes a non-null String, so this assertion holds on every path
                // shown.
                processInitialEventDictionary(it, eventID, unsplashClientID!!)
            }
        }
    }

    /**
     * Returns null for a missing node, a value that isn't a map, or any read failure, so the
     * caller can fall through to the next location.
     */
    private suspend fun fetchInitialEventDict(eventRef: DatabaseReference): Map<String, Any>? {
        return withContext(Dispatchers.IO) {
            try {
                val eventSnapshot = eventRef.get().await()
                if (eventSnapshot.exists()) {
                    eventSnapshot.value as? Map<String, Any>
                } else {
                    null
                }
            } catch (e: Exception) {
                // Event not found in this location
                null
            }
        }
    }

    private suspend fun processInitialEventDictionary(eventDict: Map<String, Any>, eventID: String, unsplashClientID: String) {
        try {
            // If createEvent throws, that event is skipped and the other loads continue.
            val event = Database.createEvent(eventDict, eventID, unsplashClientID)
            eventsHostingActor.append(event, true)
        } catch (e: Exception) {
            // Handle error silently for initial load
        }
    }
}
