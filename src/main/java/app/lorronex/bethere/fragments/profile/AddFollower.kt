/*
 * Fetches one follower by UID, appends a non-null result to followers, and counts the attempt in a
 * counter shared across calls; completion(true) fires once that count equals totalFollowers.
 */
package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.User
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun ProfileFragment.addFollower(
    scope: CoroutineScope,
    counter: Ref.IntRef,
    completion: (Boolean) -> Unit,
    friendUID: String
) {
    this.apply {
        try {
            val user: User? = scope.async { fetchFollowerUser(friendUID) }.await()
            user?.let { followers.add(it) }
        } catch (error: Throwable) {
            // Failed fetches still count, so the last attempt can fire completion before the error
            // is rethrown.
            counter.element++
            if (counter.element == totalFollowers) completion(true)
            throw error
        }
        counter.element++
        if (counter.element == totalFollowers) completion(true)
    }
}
