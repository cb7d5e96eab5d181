/*
 * Moves a user into the fragment's checked-in list, removes every entry with that uid from both
 * pending lists, and then refreshes both views.
 */
package app.lorronex.bethere.fragments.ticket

import app.lorronex.bethere.model.User

internal fun addCheckedInUser(fragment: ScanTicketFragment, user: User, userID: String) {
    fragment.checkedInUsers.add(user)
    fragment.reloadCheckedInRecyclerView()
    fragment.nonUserRegistrationUsers.removeAll { it.uid == userID }
    fragment.registeredUsers.removeAll { it.uid == userID }
    fragment.reloadRegisteredRecyclerView()
}
