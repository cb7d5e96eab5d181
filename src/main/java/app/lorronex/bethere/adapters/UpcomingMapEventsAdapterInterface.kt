/*
 * Callback that receives the event of a tapped upcoming-event cell.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.Event

interface UpcomingMapEventsAdapterInterface {
    fun handleOpenFullEvent(event: Event)
}
