/*
 * Asynchronously loads one user by UID from Database and adds any user found to loadedUsers before
 * returning it.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.loadedUsers
import app.lorronex.bethere.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

fun CoroutineScope.fetchStaffDeferred(hostUID: String): Deferred<User?> {

    return async {
        val user = Database.fetchUserWithUid(hostUID)
        if (user != null) {
            loadedUsers.add(user)
        }

        // Null when no user matches the UID.
        return@async user
    }
}
