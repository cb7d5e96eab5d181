/*
 * Starts an async lookup of one user by UID and adds any user found to loadedUsers.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.loadedUsers
import app.lorronex.bethere.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

fun CoroutineScope.fetchCohostDeferred(hostUID: String): Deferred<User?> =
    async {
        val user = Database.fetchUserWithUid(hostUID)
        // A missing user yields null and is not added.
        if (user != null) {
            loadedUsers.add(user)
        }

        user
    }
