/*
 * Sorts notifications newest first by swapping the arguments to compareValues. Example: timestamps
 * 5 and 9 give compareValues(9, 5) > 0, so 9 comes first.
 */
package app.lorronex.bethere

import app.lorronex.bethere.model.UserNotification

class UserNotificationTimestampDescending : Comparator<UserNotification> {
    override fun compare(first: UserNotification, second: UserNotification): Int {
        return compareValues(second.timestamp, first.timestamp)
    }
}
