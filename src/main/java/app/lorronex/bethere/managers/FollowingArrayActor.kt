/*
 * Tracks followed users in a user list plus a parallel uid list, guarded by one Mutex so
 * concurrent coroutines see consistent state. append ignores a uid it already holds and, outside
 * the initial load, posts the newly added user to FollowingManager.newFollowingNotification.
 */
package app.lorronex.bethere.managers

import app.lorronex.bethere.model.User
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FollowingArrayActor {
    private val mutex = Mutex()

    private var followingUsers = mutableListOf<User>()
    /**
     * Serves as the duplicate check in append and is updated together with followingUsers in each
     * locked block.
     */
    private var followingUserIDs = mutableListOf<String>()

    suspend fun append(user: User, isInitialLoad: Boolean) {
        mutex.withLock {
            if (!followingUserIDs.contains(user.uid)) {
                followingUsers.add(user)
                followingUserIDs.add(user.uid)
                // No notification is posted for followed users that arrive
                // during the initial load.
                if (!isInitialLoad){
                    FollowingManager.newFollowingNotification.postValue(user)
                }
            }
        }
    }

    suspend fun remove(userUID: String) {
        mutex.withLock {
            // Removes all entries matching the uid from both lists in one locked step, so readers
            // never see one list updated without the other.
            followingUsers.removeAll {
                it.uid == userUID
            }
            followingUserIDs.removeAll {
                it == userUID
            }
        }
    }

    // Return copies taken under the lock.
    suspend fun getFollowing() = mutex.withLock { followingUsers.toList() }
    suspend fun getFollowingUserIDs() = mutex.withLock { followingUserIDs.toList() }

    suspend fun removeAllFollowing() {
        mutex.withLock {
            followingUsers.clear()
            followingUserIDs.clear()
        }
    }
}
