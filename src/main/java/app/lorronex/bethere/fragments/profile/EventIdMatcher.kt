/*
 * Builds a predicate matching events whose eventID equals the given id.
 */
package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.Event

fun findMatchingEvents(eventId: String): (Event) -> Boolean {
    return { it -> it.eventID == eventId }
}
