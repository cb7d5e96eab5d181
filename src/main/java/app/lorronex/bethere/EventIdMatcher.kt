/*
 * Predicate for calls like filter or any that matches an Event whose eventID equals the given one
 * exactly.
 */
package app.lorronex.bethere

import app.lorronex.bethere.model.Event

class EventIdMatcher(private val eventID: String) : (Event) -> Boolean {
    override fun invoke(it: Event): Boolean {
        return it.eventID == eventID
    }
}
