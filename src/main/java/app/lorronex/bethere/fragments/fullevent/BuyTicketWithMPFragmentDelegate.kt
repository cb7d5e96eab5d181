/*
 * Callback contract reporting a finished MercadoPago purchase with the updated event.
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.model.Event

interface BuyTicketWithMPFragmentDelegate {

    fun didFinishBuyingWithMP(updatedEvent: Event)
}
