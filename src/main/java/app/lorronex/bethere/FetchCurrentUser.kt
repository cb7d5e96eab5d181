/*
 * Fetches a user by ID through Database and returns its nullable result unchanged.
 */
package app.lorronex.bethere

import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database

suspend fun fetchCurrentUser(currentUserID: String): User? {
    return Database.fetchUserWithUid(currentUserID)
}
