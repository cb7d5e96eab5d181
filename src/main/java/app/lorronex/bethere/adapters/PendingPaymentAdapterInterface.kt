/*
 * Lets a host react to a row's confirm-payment tap.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User

interface PendingPaymentAdapterInterface {
    fun pressConfirmPayment(user: User)
}
