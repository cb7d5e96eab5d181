package app.lorronex.bethere.fragments.business

import com.google.firebase.functions.HttpsCallableResult

/** Reads the optional message from the result of [VerifyPaymentFragment.updateAcceptedPaymentUsersInFirebase]. */
internal class UpdateAcceptedResultHandler : (HttpsCallableResult) -> Unit {
    /**
     * A result that is not a map or lacks a string "message" yields null without throwing.
     */
    override fun invoke(result: HttpsCallableResult) {
        (result.data as? Map<*, *>)?.get("message") as? String
    }
}
