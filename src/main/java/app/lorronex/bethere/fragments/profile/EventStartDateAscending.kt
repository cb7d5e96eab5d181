/*
 * Orders events by startDate, earliest first; compareValues places a null startDate before any
 * non-null one.
 */
package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.Event

class EventStartDateAscending : Comparator<Event> {
    override fun compare(o1: Event, o2: Event): Int {
        return compareValues(o1.startDate, o2.startDate)
    }
}
