package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.VerifiedPaymentUser

/** Predicate that matches a [VerifiedPaymentUser] by UID. */
internal class VerifiedUserIdMatcher(private val userId: String) : (VerifiedPaymentUser) -> Boolean {
    /**
     * Compares the wrapped User's UID, not any field of the payment entry itself.
     */
    override fun invoke(user: VerifiedPaymentUser): Boolean = user.user.uid == userId
}
