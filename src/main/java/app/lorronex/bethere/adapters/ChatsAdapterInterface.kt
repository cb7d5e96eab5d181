/*
 * Receives a chat row's five tap actions, each passed that row's event.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.Event

interface ChatsAdapterInterface {
    fun handleShowVerifyPayment(event: Event)
    fun handleScanTicket(event: Event)
    fun handleShowTicket(event: Event)
    fun handleShowChat(event: Event)
    fun handleSelectRow(event: Event)
}
