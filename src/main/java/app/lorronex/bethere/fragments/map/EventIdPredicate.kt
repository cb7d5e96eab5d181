package app.lorronex.bethere.fragments.map

import app.lorronex.bethere.model.Event

/**
 * Matches events whose eventID equals the given ID.
 */
class EventIdPredicate(private val eventId: String) : (Event) -> Boolean {
    /**
     * The match is exact and case-sensitive, the same test the geo listener applies to eventID.
     */
    override fun invoke(event: Event): Boolean {
        return event.eventID == eventId
    }
}
