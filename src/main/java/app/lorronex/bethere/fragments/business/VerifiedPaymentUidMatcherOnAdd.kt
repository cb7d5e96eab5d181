/*
 * Predicate matching a User whose uid equals userID exactly, without comma normalization.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User

class VerifiedPaymentUidMatcherOnAdd(
    private val userID: String
) : (User) -> Boolean {
    override fun invoke(user: User): Boolean {
        return user.uid == userID
    }
}
