/*
 * This predicate is true when a user's uid exactly equals the userID it was given.
 */
package app.lorronex.bethere.fragments.ticket

import app.lorronex.bethere.model.User

internal class UidMatcherTwo(private val userID: String) : (User) -> Boolean {
    override fun invoke(user: User): Boolean {
        return user.uid == userID
    }
}
