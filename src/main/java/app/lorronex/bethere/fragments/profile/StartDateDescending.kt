/*
 * Comparator ordering events by startDate, latest first.
 */
package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.Event

inline fun sortReverseChronologically(): Comparator<Event> = compareByDescending { it.startDate }
