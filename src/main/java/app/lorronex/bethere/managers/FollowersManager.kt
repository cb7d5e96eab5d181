/*
 * Keeps the signed-in user's followers in step with the followers node under their UID in Firebase
 * Realtime Database. configure stores the scope, points databaseRef at that node and does a
 * one-shot read: each follower key is resolved to a User concurrently and appended to
 * followersActor, then the completion LiveData is posted and a child listener takes over for later
 * adds and removals. loadGeneration is bumped by each load and by stopListening, so a load that
 * finishes after a stop still posts completion but attaches no listener.
 */
package app.lorronex.bethere.managers

import androidx.lifecycle.MutableLiveData
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

object FollowersManager {


    /**
     * Set only by configure; startListening before configure throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var databaseRef: DatabaseReference
    private var followerChildEventListener: ChildEventListener? = null
    @Volatile private var loadGeneration = 0

    var scope: CoroutineScope? = null

    internal val followersActor = FollowersArrayActor()

    // Posted once the initial full load completes (or fails).
    val followersInitialLoadCompleteNotification by lazy { MutableLiveData<Unit>() }
    val newFollowerNotification by lazy { MutableLiveData<User>() }
    val followerRemovedNotification by lazy { MutableLiveData<String>() }   // carries removed UserID

    fun configure(currentUserID: String, coroutineScope: CoroutineScope) {
        this.scope = coroutineScope

        databaseRef = FirebaseDatabase.getInstance().reference
            .child("followers")
            .child(currentUserID)

        initialFollowersLoadAndThenListen(coroutineScope)
    }

    // MARK: - Load
    private fun initialFollowersLoadAndThenListen(coroutineScope: CoroutineScope) {
        // Example: configure raises it to 1; if stopListening runs before the read returns it
        // becomes 2, so 1 != 2 and no listener is added.
        val generation = ++loadGeneration
        databaseRef.get()
            .addOnSuccessListener { snapshot ->
                val followersMap = snapshot.value as? Map<String, Any>
                if (followersMap.isNullOrEmpty()) {
                    followersInitialLoadCompleteNotification.postValue(Unit)
                    if (generation == loadGeneration) startListening(coroutineScope)
                    return@addOnSuccessListener
                }

                coroutineScope.launch {
                    // One async per follower, run concurrently; each failure is caught inside, so
                    // awaitAll never throws and the other fetches finish.
                    val jobs = followersMap.keys.map { followerUID ->
                        async {
                            try {
                                val user: User? = Database.fetchUserWithUid(followerUID)

                                if (user != null) {
                                    followersActor.append(user = user, isInitialLoad = true)
                                }
                            } catch (e: Exception) {
                                // Skip this follower and continue with the rest
                            }
                        }
                    }
                    // Completion is posted only after every append, so observers reading the actor
                    // see the whole initial list.
                    jobs.awaitAll()

                    followersInitialLoadCompleteNotification.postValue(Unit)
                    if (generation == loadGeneration) startListening(coroutineScope)
                }
            }
            .addOnFailureListener {
                followersInitialLoadCompleteNotification.postValue(Unit)
                if (generation == loadGeneration) startListening(coroutineScope)
            }
    }

    // MARK: - Listening
    internal fun startListening(coroutineScope: CoroutineScope) {
        followerChildEventListener = object : ChildEventListener {
            // Firebase also fires this once for each existing child when the listener is attached,
            // so followers from the initial load reach append again, here with isInitialLoad
            // false.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val followerUID = snapshot.key ?: return

                coroutineScope.launch {
                    val user = Database.fetchUserWithUid(followerUID)

                    if (user != null) {
                        followersActor.append(user = user, isInitialLoad = false)
                    }
                }
            }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val followerUID = snapshot.key ?: return

                // The actor is updated before the UID is posted, so an observer that reads the
                // actor finds the follower gone.
                coroutineScope.launch {
                    followersActor.remove(followerUID)
                    followerRemovedNotification.postValue(followerUID)
                }
            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(databaseError: DatabaseError) {}
        }

        databaseRef.addChildEventListener(followerChildEventListener!!)
    }

    fun stopListening() {
        // Invalidates any load still in flight so it won't attach a listener; if scope is null
        // because configure never ran, the actor is not cleared.
        loadGeneration++
        followerChildEventListener?.let {
            databaseRef.removeEventListener(it)
            followerChildEventListener = null
        }
        scope?.launch { followersActor.removeAllFollowers() }
    }

    // MARK: - Async Getters
    suspend fun getFollowersAsync(): List<User> = followersActor.getFollowers()
    suspend fun getFollowerUserIdsAsync(): List<String> = followersActor.getFollowersUserIDs()
}
