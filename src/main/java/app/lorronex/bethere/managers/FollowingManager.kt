/*
 * Keeps an in-memory list of the users the signed-in user follows, fed from the Firebase
 * "following/<currentUserID>" node, and reports follow, unfollow and public-event changes through
 * LiveData. configure must run first: it stores the scope and reference, then does a one-shot
 * fetch whose users are loaded concurrently into followingActor. After that fetch it posts the
 * initial-load notification and attaches a child listener for live changes. Each user added
 * through that listener also gets a listener on their "events-hosting" node, kept by user ID so it
 * can be removed on unfollow or in stopListening.
 */
package app.lorronex.bethere.managers

import androidx.lifecycle.MutableLiveData
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import java.util.Collections

object FollowingManager {
    var scope: CoroutineScope? = null
    private lateinit var databaseRef: DatabaseReference

    private var followingChildEventListener: ChildEventListener? = null
    /**
     * Each load and each stopListening call increments this. A load keeps its own value and starts
     * listening only if it is still current. For example, load 1 begins, stopListening makes it 2,
     * and load 1's late callback then skips startListening.
     */
    @Volatile private var loadGeneration = 0
    /**
     * Filled by the live listener's add callback and emptied by its remove callback. It is
     * synchronized because Firebase callbacks and launched coroutines both touch it.
     */
    private val listenedFollowingIDs: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Every read and write of the cached following list goes through these suspend calls.
     */
    internal val followingActor = FollowingArrayActor()

    /**
     * Fired after the full following list has been fetched from Firebase and is ready to query.
     */
    val followingInitialLoadCompleteNotification: MutableLiveData<Unit> by lazy { MutableLiveData<Unit>() }

    // notification that we followed a user
    val newFollowingNotification: MutableLiveData<User> by lazy {
        MutableLiveData<User>()
    }

    // fired when a user is unfollowed
    val followingRemovedNotification: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    // notification that a new public event has been hosted by a user we follow
    val newFollowingEventNotification: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    // fired when an event hosted by a user we follow is removed
    val followingEventRemovedNotification: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    /**
     * One events-hosting listener per followed user ID, stored so the same instance can later be
     * passed to removeEventListener.
     */
    private val followingEventsHostingAddedListeners =
        mutableMapOf<String, ChildEventListener>()

    fun configure(currentUserID: String, coroutineScope: CoroutineScope) {
        scope = coroutineScope
        databaseRef = FirebaseDatabase.getInstance().reference
            .child("following").child(currentUserID)
        initialFollowingLoadAndThenListen(coroutineScope)
    }

    // loads all followed users from Firebase, then starts real-time monitoring
    private fun initialFollowingLoadAndThenListen(coroutineScope: CoroutineScope) {
        // With no signed-in user this returns without posting completion or listening, so
        // observers of the initial-load notification get no value.
        if (FirebaseAuth.getInstance().currentUser == null) return

        val generation = ++loadGeneration
        databaseRef.get().addOnSuccessListener { snapshot ->
            @Suppress("UNCHECKED_CAST")
            val followingMap = snapshot.value as? Map<String, Any>
            // The map is null when the node is missing or is not a map. Both that case and an
            // empty map post completion right away.
            if (followingMap.isNullOrEmpty()) {
                followingInitialLoadCompleteNotification.postValue(Unit)
                if (generation == loadGeneration) startListening(coroutineScope)
                return@addOnSuccessListener
            }
            // fetch all users concurrently, then signal completion
            coroutineScope.launch {
                // Each followed ID gets its own async fetch. A missing user or a thrown exception
                // skips only that ID, so awaitAll still returns.
                val tasks = followingMap.keys.map { followingUID ->
                    async {
                        try {
                            val user = Database.fetchUserWithUid(followingUID) ?: return@async
                            followingActor.append(user, isInitialLoad = true)
                        } catch (_: Exception) {
                            // non-fatal: skip this user
                        }
                    }
                }
                tasks.awaitAll()
                // Completion is posted even for a stale generation; only startListening is gated.
                followingInitialLoadCompleteNotification.postValue(Unit)
                if (generation == loadGeneration) startListening(coroutineScope)
            }
        }.addOnFailureListener {
            // fetch failed — signal completion anyway and start listening
            followingInitialLoadCompleteNotification.postValue(Unit)
            if (generation == loadGeneration) startListening(coroutineScope)
        }
    }

    // real-time monitoring: detects follow and unfollow changes after initial load is complete
    internal fun startListening(coroutineScope: CoroutineScope) {
        followingChildEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val userID = snapshot.key ?: return
                listenedFollowingIDs.add(userID)
                // The ID is checked again after each suspending step. If an unfollow arrives
                // during the fetch, the user is neither appended nor observed.
                coroutineScope.launch {
                    val user = Database.fetchUserWithUid(userID) ?: return@launch
                    if (userID !in listenedFollowingIDs) return@launch
                    followingActor.append(user, isInitialLoad = false)
                    if (userID !in listenedFollowingIDs) return@launch
                    observeFollowingUserEventsHosting(userID)
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val userID = snapshot.key ?: return
                // Removed synchronously, before any launch, so pending add coroutines for this ID
                // stop at their next membership check.
                listenedFollowingIDs.remove(userID)
                coroutineScope.launch {
                    followingActor.remove(userID)
                    followingRemovedNotification.postValue(userID)
                }
                // Runs right away rather than inside the coroutine, so no new event notifications
                // arrive for this user.
                stopObservingFollowingUserEventsHosting(userID)
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        databaseRef.addChildEventListener(followingChildEventListener!!)
    }

    // stop all database listeners and clear the following cache
    fun stopListening() {
        // Makes any load still in flight skip attaching the live listener.
        loadGeneration++
        stopObservingAllUserEventsHosting()

        followingChildEventListener?.let {
            databaseRef.removeEventListener(it)
            followingChildEventListener = null
        }

        // we use the previously-saved "scope" coroutine scope to reset the cached following list
        scope?.launch {
            followingActor.removeAllFollowing()
        }
    }

    internal fun observeFollowingUserEventsHosting(userID: String) {
        val eventsHostingRef = FirebaseDatabase.getInstance().reference
            .child("events-hosting").child(userID)

        val eventsHostingAddedListener = eventsHostingRef.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // Non-map values and events without a string eventPrivacyType are ignored.
                val eventData = snapshot.value as? Map<*, *> ?: return
                val eventPrivacyType = eventData["eventPrivacyType"] as? String ?: return

                // only notify for public events
                if (!eventPrivacyType.equals("public", ignoreCase = true)) return

                // Unlike the postValue calls elsewhere, this uses setValue on the Firebase
                // callback's thread.
                newFollowingEventNotification.value = snapshot.key
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                // Removals are reported for every event, whatever its privacy type.
                followingEventRemovedNotification.value = snapshot.key
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {}
        })

        followingEventsHostingAddedListeners[userID] = eventsHostingAddedListener
    }

    internal fun stopObservingFollowingUserEventsHosting(followingUserID: String) {
        val eventsHostingRef = FirebaseDatabase.getInstance().reference
            .child("events-hosting").child(followingUserID)

        // Rebuilds the same path used when observing. It does nothing if no listener was stored
        // for this ID.
        followingEventsHostingAddedListeners[followingUserID]?.let { listener ->
            eventsHostingRef.removeEventListener(listener)
            followingEventsHostingAddedListeners.remove(followingUserID)
        }
    }

    fun stopObservingAllUserEventsHosting() {
        // Detaches each stored listener from its user's path; the map is cleared once, after the
        // loop.
        followingEventsHostingAddedListeners.forEach { (userID, listener) ->
            FirebaseDatabase.getInstance().reference
                .child("events-hosting").child(userID)
                .removeEventListener(listener)
        }

        followingEventsHostingAddedListeners.clear()
    }

    /**
     * Delegates to the actor, so callers see the list as of their request.
     */
    suspend fun getFollowingAsync(): List<User> {
        return followingActor.getFollowing()
    }

    suspend fun getFollowingUserIdsAsync(): List<String> {
        return followingActor.getFollowingUserIDs()
    }
}
