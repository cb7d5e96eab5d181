/*
 * Sorts string-count pairs by count, highest first, because the operands are swapped.
 */
package app.lorronex.bethere.fragments.fullevent

class EventFragmentLocationCountryComparator<T> : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int = compareValues(
            (o2 as Pair<String, Int>).second,
            (o1 as Pair<String, Int>).second,
    )
}
