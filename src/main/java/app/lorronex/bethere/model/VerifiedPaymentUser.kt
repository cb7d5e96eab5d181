/*
 * Serializable record that links a user to a payment's references, method and timestamp.
 */
package app.lorronex.bethere.model

import java.io.Serializable

class VerifiedPaymentUser(
        var user: User,
        var externalReference: String?,
        var mercadoPagoPaymentID: String?,
        var paymentMethod: String,
        var timestamp: Long
) : Serializable
