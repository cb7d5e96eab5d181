/*
 * Loads the users going to the fragment's event from Database and casts the returned list to
 * ArrayList.
 */
package app.lorronex.bethere.fragments.ticket

import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database

internal class AllGoingUsersLoader (private val fragment: ScanTicketFragment) {
    suspend operator fun invoke(): ArrayList<User> {
        return Database.fetchUsersGoingForEvent(fragment.event) as ArrayList<User>
    }
}
