/*
 * Fetches the user with this uid, adds a found user to loadedUsers, and otherwise returns null.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.loadedUsers
import app.lorronex.bethere.model.User

suspend fun fetchAndLoadCohost(hostUid: String): User? {
    val user = Database.fetchUserWithUid(hostUid)

    if (user != null) {
        loadedUsers.add(user)
    }

    return user
}
