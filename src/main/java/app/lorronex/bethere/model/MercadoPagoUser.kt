/*
 * Holds the name and email of a connected Mercado Pago account.
 */
package app.lorronex.bethere.model

class MercadoPagoUser(
        val name: String,
        val email: String
)
