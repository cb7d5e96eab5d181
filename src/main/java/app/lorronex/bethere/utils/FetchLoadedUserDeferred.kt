/*
 * Wraps a user already in memory in a Deferred, which completes with it without any lookup.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

fun CoroutineScope.fetchLoadedUserDeferred(loadedUser: User): Deferred<User> {
    return async { loadedUser }
}
