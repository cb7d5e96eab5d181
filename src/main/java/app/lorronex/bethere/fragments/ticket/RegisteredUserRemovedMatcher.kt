/*
 * A predicate that is true only for the user whose uid equals the given userId.
 */
package app.lorronex.bethere.fragments.ticket

import app.lorronex.bethere.model.User

internal class RegisteredUserRemovedMatcher(private val userId: String): (User) -> Boolean {
    override fun invoke(user: User): Boolean {
        return user.uid == userId
    }
}
