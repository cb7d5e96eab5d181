/*
 * Callback contract for reacting when an event is changed or removed.
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.model.Event

interface EventFragmentInterface {
    fun onEventUpdated(event: Event)
    fun onEventDeleted(eventId: String)
}
