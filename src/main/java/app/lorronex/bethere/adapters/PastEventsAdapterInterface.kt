/*
 * Callback through which the past events list reports a tapped event.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.Event

interface PastEventsAdapterInterface {

    fun handleOpenFullEvent(event: Event)
}
