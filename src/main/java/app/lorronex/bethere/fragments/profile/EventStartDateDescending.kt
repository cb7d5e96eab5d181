/*
 * Orders events by startDate, latest first; swapping the arguments to compareValues puts a null
 * startDate last.
 */
package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.Event

class EventStartDateDescending : Comparator<Event> {
    override fun compare(o1: Event, o2: Event): Int {
        return compareValues(o2.startDate, o1.startDate)
    }
}
