/*
 * Comparator ordering events by startDate, earliest first.
 */
package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.Event

inline fun sortChronologically(): Comparator<Event> = compareBy { it.startDate }
