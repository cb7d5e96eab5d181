/*
 * Predicate object that is true only for users whose uid equals the stored userID, usable wherever
 * a (User) -> Boolean is expected.
 */
package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.User

class UserIdMatcher(private val userID: String) : (User) -> Boolean {
    override fun invoke(it: User): Boolean {
        return it.uid == this.userID
    }

}
