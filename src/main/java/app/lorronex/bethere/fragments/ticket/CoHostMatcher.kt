/*
 * A predicate that is true when a user's uid is among the given co-host IDs.
 */
package app.lorronex.bethere.fragments.ticket

import app.lorronex.bethere.model.User

internal class CoHostMatcher(private val coHostIDs : Set<String>) : (User) -> Boolean {
    override fun invoke(user: User): Boolean {
        return coHostIDs.contains(user.uid)
    }
}
