package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.Event

//to compare the event with the desired event id
fun findMatchingEventForLeftSwipe(eventId: String): (Event) -> Boolean {
    // Exact, case-sensitive match on eventID, the same test as findMatchingEvents.
    return { it -> it.eventID == eventId }
}
