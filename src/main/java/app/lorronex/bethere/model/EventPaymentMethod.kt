/*
 * Lists the two payment methods an event can accept.
 */
package app.lorronex.bethere.model

import java.io.Serializable

enum class EventPaymentMethod : Serializable {
    BankTransfer,
    MercadoPago
}
