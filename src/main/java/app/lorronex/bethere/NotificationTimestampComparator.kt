/*
 * Compares entries as UserNotification by timestamp; passing any other type makes compare throw
 * ClassCastException.
 */
package app.lorronex.bethere

import app.lorronex.bethere.model.UserNotification

// Orders notifications newest first.
class NotificationTimestampComparator<T> : Comparator<Any> {
    /**
     * Passing second before first reverses the order: timestamps 5 and 9 give a positive result,
     * so 9 sorts first.
     */
    override fun compare(first: Any, second: Any): Int {
        return compareValues(
            (second as UserNotification).timestamp,
            (first as UserNotification).timestamp
        )
    }
}
