/*
 * Lets the host react when the receipt card's close button hides it.
 */
package app.lorronex.bethere.fragments.business

interface MercadoPagoReceiptPopupViewDelegate {
    fun closeMercadoPagoDetails()
}
