/*
 * Holds followers as a list of users and a parallel list of their uids, with every read and write
 * serialized by one Mutex so coroutines don't race. append checks the uid list to skip duplicates
 * and posts each new user to FollowersManager.newFollowerNotification unless isInitialLoad is
 * true.
 */
package app.lorronex.bethere.managers

import app.lorronex.bethere.model.User
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FollowersArrayActor {
    private val mutex = Mutex()

    private var followersUsers = mutableListOf<User>()
    /**
     * Kept in step with followersUsers, since append, remove and removeAllFollowers change both
     * lists under the same lock.
     */
    private var followersUserIDs = mutableListOf<String>()

    suspend fun append(user: User, isInitialLoad: Boolean) {
        mutex.withLock {
            if (!followersUserIDs.contains(user.uid)) {
                followersUsers.add(user)
                followersUserIDs.add(user.uid)
                // No notification is posted for followers that arrive
                // during the initial load.
                if (!isInitialLoad){
                    FollowersManager.newFollowerNotification.postValue(user)
                }
            }
        }
    }

    suspend fun remove(userUID: String) {
        mutex.withLock {
            // Drops every entry with this uid, not only the first, and an unknown uid leaves both
            // lists unchanged.
            followersUsers.removeAll {
                it.uid == userUID
            }
            followersUserIDs.removeAll {
                it == userUID
            }
        }
    }

    // Return copies taken under the lock.
    suspend fun getFollowers() = mutex.withLock { followersUsers.toList() }
    suspend fun getFollowersUserIDs() = mutex.withLock { followersUserIDs.toList() }

    suspend fun removeAllFollowers() {
        mutex.withLock {
            followersUsers.clear()
            followersUserIDs.clear()
        }
    }
}
