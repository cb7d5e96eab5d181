/*
 * Looks up a follower's User by UID through Database.fetchUserWithUid.
 */
package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database

internal suspend fun fetchFollowerUser(friendUID: String): User? {
    return Database.fetchUserWithUid(friendUID)
}
