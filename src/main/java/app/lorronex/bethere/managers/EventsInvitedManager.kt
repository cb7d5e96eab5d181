/*
 * Mirrors the current user's invited event IDs under "invited-events/<uid>" into an in-memory
 * actor and reports changes through LiveData. configure must run first: it stores the scope and
 * reference, reads one snapshot of all IDs, posts the initial-load signal, then attaches a child
 * listener. That listener appends added IDs and, for qualifying invites, publishes a
 * UserNotification, and it removes deleted IDs. stopListening detaches the listener, clears the
 * cache and bumps a generation counter, so a load still in flight cannot attach a listener
 * afterwards.
 */
package app.lorronex.bethere.managers

import androidx.lifecycle.MutableLiveData
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.model.UserNotification
import app.lorronex.bethere.model.UserNotificationType
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object EventsInvitedManager {

    /**
     * Assigned only in configure, which must therefore run before any load or listener touches it.
     */
    private lateinit var databaseRef: DatabaseReference
    private val eventsInvitedActor = EventsInvitedArrayActor()

    private var eventsInvitedChildEventListener: ChildEventListener? = null
    /**
     * Each load captures the current value, and callbacks attach the listener only if it still
     * matches. Example: configure sets it to 1, and stopListening raises it to 2 before get()
     * returns, so the handler compares 1 with 2 and skips startListening.
     */
    @Volatile private var loadGeneration = 0

    /**
     * Posted once per load, whether the snapshot is empty, populated or the read fails.
     */
    val eventsInvitedInitialLoadCompleteNotification: MutableLiveData<Unit> by lazy {
        MutableLiveData()
    }

    val newEventInvitedNotification: MutableLiveData<String> by lazy {
        MutableLiveData()
    }

    /**
     * Unlike the other LiveData here, this one is set on the main thread via withContext rather
     * than posted.
     */
    val newEventInvitedUserNotification: MutableLiveData<UserNotification> by lazy {
        MutableLiveData()
    }

    val eventsInvitedRemovedNotification: MutableLiveData<String> by lazy {
        MutableLiveData()
    }

    /**
     * Kept so stopListening can launch the cache clear; null until configure runs.
     */
    var scope: CoroutineScope? = null

    fun configure(currentUserID: String, coroutineScope: CoroutineScope) {

        this.scope = coroutineScope

        databaseRef = FirebaseDatabase.getInstance().reference
            .child("invited-events")
            .child(currentUserID)

        initialEventsInvitedLoadAndThenListen(coroutineScope)
    }

    private fun initialEventsInvitedLoadAndThenListen(coroutineScope: CoroutineScope) {
        // Captured before the asynchronous read so its callbacks can tell whether they are still
        // current.
        val generation = ++loadGeneration
        databaseRef.get().addOnSuccessListener { snapshot ->

            val invitedEventIDsDict = (snapshot.value as? Map<String, Any>) ?: emptyMap<String, Any>()

            // A missing or non-map value also lands here and is treated as an empty map, so the
            // signal posts and listening starts without launching a coroutine.
            if (invitedEventIDsDict.isEmpty()) {
                eventsInvitedInitialLoadCompleteNotification.postValue(Unit)
                if (generation == loadGeneration) startListening(coroutineScope)
                return@addOnSuccessListener
            }

            coroutineScope.launch {
                for (invitedEventID in invitedEventIDsDict.keys) {
                    try {
                        eventsInvitedActor.append(invitedEventID, true)
                    } catch (e: Exception) {
                        // A failing append skips only that ID; the signal below still posts after
                        // the loop.
                        continue
                    }
                }

                // Posted even when the generation has moved on; only the listener attachment is
                // guarded.
                eventsInvitedInitialLoadCompleteNotification.postValue(Unit)

                if (generation == loadGeneration) startListening(coroutineScope)

            }

        }.addOnFailureListener {
            // A failed read still signals completion, so observers of the initial load are not
            // left waiting.
            eventsInvitedInitialLoadCompleteNotification.postValue(Unit)
            if (generation == loadGeneration) startListening(coroutineScope)
        }
    }

    private fun startListening(coroutineScope: CoroutineScope) {

        eventsInvitedChildEventListener = object : ChildEventListener {

            override fun onCancelled(databaseError: DatabaseError) {
            }

            // Firebase calls this once for every child already present when the listener attaches,
            // so IDs from the initial load are appended again here, this time with false.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {

                // eventID
                val invitedEventID = snapshot.key ?: return

                // Child values that are not maps are ignored.
                val data = snapshot.value as? Map<String, Any> ?: return

                coroutineScope.launch {
                    // timestamp
                    val timestamp = (data["timestamp"] as? Number)?.toDouble()
                    // fromUserID
                    val fromUserID = data["userInvited"] as? String
                    // seen
                    val seen = data["seen"] as? Boolean
                    // unpack or break out
                    if (timestamp == null || fromUserID == null || seen == null) {
                        // Any missing or mistyped field drops the invite silently; timestamp
                        // accepts any Number, e.g. a Long 1500 becomes 1500.0 and later 1500
                        // again.
                        return@launch
                    }
                    try {
                        // get Event object using eventID
                        val currentUserID = currentUser?.uid
                        // An invite sent by the current user, or for an event the user cohosts,
                        // gets neither a cache entry nor a notification.
                        val event = Database.fetchUserEventWithID(invitedEventID)
                        // if Event object for ID is retrieved and the inviter is not the current user
                        if (event != null && currentUserID != null && currentUserID != fromUserID) {
                            // if currently user is not in event cohosts
                            if (!event.coHosts.any { it.uid == currentUserID }) {
                                // add invited event to in-memory cache
                                eventsInvitedActor.append(invitedEventID, false)

                                // get User object for the current user
                                val asyncGetUser = async {
                                    return@async Database.fetchUserWithUid(currentUserID)
                                }
                                // Awaited immediately, so the user fetch runs after the event
                                // fetch, not alongside it.
                                val user = asyncGetUser.await()

                                val newUserNotification = UserNotification(UserNotificationType.EVENT_INVITATION,
                                    timestamp.toLong(), event, user, seen)

                                // notify observers with the new user notification
                                withContext(Dispatchers.Main) { newEventInvitedUserNotification.value = newUserNotification }
                            }
                        }
                    } catch (e: Exception) {
                        // An exception from either fetch ends this invite; if it comes after the
                        // append, the ID stays cached with no notification.
                        return@launch
                    }
                }

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                // Called when an event is changed
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                // Called when an event is removed
                val invitedEventID = snapshot.key ?: return

                // Removal always runs and posts, whether or not the ID was ever appended.
                coroutineScope.launch {
                    // remove invited event from in-memory cache
                    eventsInvitedActor.remove(invitedEventID)

                    // notify observers with the removed eventID
                    eventsInvitedRemovedNotification.postValue(invitedEventID)
                }

            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                // Called when an event changes its position in the list
            }
        }

        databaseRef.addChildEventListener(eventsInvitedChildEventListener!!)

    }

    fun stopListening() {
        // Incremented first so any pending initial load sees a stale generation and leaves the
        // listener detached.
        loadGeneration++
        eventsInvitedChildEventListener?.let {
            databaseRef.removeEventListener(it)
            eventsInvitedChildEventListener = null
        }

        // If configure never ran, scope is null and the cache is not cleared.
        scope?.launch {
            eventsInvitedActor.removeAllEventsInvited()
        }
    }

    /**
     * Suspends until the actor returns its current ID list.
     */
    suspend fun getInvitedEventIDsAsync(): List<String> {
        return eventsInvitedActor.getInvitedEventIDs()
    }
}
