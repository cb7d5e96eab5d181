/*
 * Callback the upcoming-events adapter invokes with a tapped row's event.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.Event

interface UpcomingEventsAdapterInterface {
    fun handleOpenFullEvent(event : Event)
}
