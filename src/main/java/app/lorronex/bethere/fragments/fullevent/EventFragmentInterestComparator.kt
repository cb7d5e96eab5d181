/*
 * Sorts map entries by their integer value, highest first, because the operands are swapped.
 */
package app.lorronex.bethere.fragments.fullevent

class EventFragmentInterestComparator<T> : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int = compareValues(
            (o2 as Map.Entry<String, Int>).value,
            (o1 as Map.Entry<String, Int>).value,
    )
}
