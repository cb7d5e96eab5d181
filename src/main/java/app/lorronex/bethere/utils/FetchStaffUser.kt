/*
 * Fetches a user by UID, adding it to loadedUsers unless the result is null.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.loadedUsers
import app.lorronex.bethere.model.User

// Staff users
suspend fun fetchStaffUser(hostUID: String): User? {
    val user = Database.fetchUserWithUid(hostUID)
    user?.let {
        loadedUsers.add(it)
    }
    return user
}
