/*
 * Orders User objects by name, ignoring case, for CSV export; any other type fails the cast.
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.model.User

class EventFragmentCreateCsvComparator<T> : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int = compareValues(
            (o1 as User).name.lowercase(),
            (o2 as User).name.lowercase(),
    )
}
