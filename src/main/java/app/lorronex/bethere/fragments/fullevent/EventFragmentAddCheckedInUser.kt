/*
 * Records one check-in entry for an event. It reads the timestamp and the checker from either
 * stored shape and saves them as details on the fragment. It then appends the matching user to a
 * shared list, fetching that user from Database when they are not among the going users.
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import java.util.Date

internal suspend fun addCheckedInUser(
    value: Any?,
    fragment: EventFragment,
    userID: String,
    allGoingUsers: List<User>,
    internalCheckedInUsers: MutableList<User>,
) {
    // Extract timestamp and checkedInBy
    // New format: UID -> { "checkedInBy": uid, "timestamp": epoch }
    // Old format: UID -> timestamp
    val timestamp: Long?
    val checkedInBy: String?

    if (value is Map<*, *>) {
        // The map cast is unchecked, but the lookups below use safe casts, so a missing or wrongly
        // typed key gives null instead of throwing.
        val data = value as Map<String, Any?>
        timestamp = (data["timestamp"] as? Number)?.toLong()
        checkedInBy = data["checkedInBy"] as? String
    } else {
        timestamp = (value as? Number)?.toLong()
        checkedInBy = null
    }

    // Without a numeric timestamp no details entry is written, but the user is still added below.
    if (timestamp != null) {
        // The stored number is read as epoch milliseconds, because the arithmetic returns it
        // unchanged: 1500 becomes 1.5, then 1500.
        val date = Date((timestamp / 1000.0 * 1000).toLong())
        fragment.checkedInDetailsDict[userID] = EventFragment.UserCheckInDetails(
                date,
                checkedInBy
        )
    }

    val user = allGoingUsers.find { it.uid == userID }
    if (user != null) {
        // The add is locked because collectCheckedInUsers runs one coroutine per entry against
        // this same list.
        synchronized(internalCheckedInUsers) {
            internalCheckedInUsers.add(user)
        }
    } else {
        // A failed fetch is only logged, so that user is left out of the result.
        try {
            val newUser = Database.fetchUserWithUid(userID)
            if (newUser != null) {
                synchronized(internalCheckedInUsers) {
                    internalCheckedInUsers.add(newUser)
                }
            }
        } catch (e: Exception) {
            println("Failed to fetch user with UID: $userID, error: $e")
        }
    }
}
