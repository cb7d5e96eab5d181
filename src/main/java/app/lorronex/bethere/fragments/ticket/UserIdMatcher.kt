/*
 * Predicate that is true for a user whose uid equals the given id.
 */
package app.lorronex.bethere.fragments.ticket

import app.lorronex.bethere.model.User

internal class UserIdMatcher(
    private val userId: String,
) : (User) -> Boolean {
    override fun invoke(user: User): Boolean = user.uid == userId
}
