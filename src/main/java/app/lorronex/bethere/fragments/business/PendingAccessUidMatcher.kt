/*
 * Matches a User whose uid equals userID once every comma on both sides becomes a dot.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User

class PendingAccessUidMatcher(
    private val userID: String
) : (User) -> Boolean {
    override fun invoke(user: User): Boolean {
        val normalizedUserId = userID.replace(",", ".")
        return user.uid.replace(",", ".") == normalizedUserId
    }
}
