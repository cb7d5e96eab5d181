/*
 * Passes the given user straight back; no fetching or caching occurs.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.model.User

suspend fun returnStaffUserFallback(user: User): User {
    return user
}
