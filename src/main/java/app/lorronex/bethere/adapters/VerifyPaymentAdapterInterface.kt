/*
 * Callbacks the adapter fires on row taps: survey answers, or MercadoPago payment details.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User
import app.lorronex.bethere.model.VerifiedPaymentUser

interface VerifyPaymentAdapterInterface {

    fun pressSeeAnswers(user: User)
    fun didTapShowMercadoPagoDetails(verifiedPaymentUser: VerifiedPaymentUser)
}
