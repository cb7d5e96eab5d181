/*
 * Declares one callback through which an edited Event is handed over for sending.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.Event

interface EditBusinessEventFragmentInterface {
    fun handleSendEvent(event: Event)
}
