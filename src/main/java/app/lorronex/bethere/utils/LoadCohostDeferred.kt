/*
 * Wraps an already loaded user in a Deferred, started in this scope, that completes with that same
 * user.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

fun CoroutineScope.loadCohostDeferred(loadedUser: User): Deferred<User> {
    return async { loadedUser }
}
