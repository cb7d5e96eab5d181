/*
 * Fetches one followed user by UID and appends it to following if found; each attempt bumps the
 * shared counter, and reaching totalFollowing triggers completion(true).
 */
package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.User
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun ProfileFragment.addFollowing(
    scope: CoroutineScope,
    counter: Ref.IntRef,
    completion: (Boolean) -> Unit,
    friendUID: String
) {
    this.apply {
        try {
            val user: User? = scope.async { fetchFollowingUser(friendUID) }.await()
            user?.let { following.add(it) }
        } catch (error: Throwable) {
            // Counting on failure keeps the total reachable even when one lookup throws; the error
            // then propagates.
            counter.element++
            if (counter.element == totalFollowing) completion(true)
            throw error
        }
        counter.element++
        if (counter.element == totalFollowing) completion(true)
    }
}
