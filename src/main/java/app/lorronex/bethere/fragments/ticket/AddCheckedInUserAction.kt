/*
 * Moves a user into the fragment's checked-in list and removes its uid from both pending lists.
 */
package app.lorronex.bethere.fragments.ticket

import app.lorronex.bethere.model.User

internal class AddCheckedInUserAction(
    private val fragment: ScanTicketFragment,
    private val user: User,
    private val userId: String,
) {
    fun run() {
    fragment.checkedInUsers.add(user)
    fragment.reloadCheckedInRecyclerView()
    fragment.nonUserRegistrationUsers.removeAll { it.uid == userId }
    fragment.registeredUsers.removeAll { it.uid == userId }
    // Reloads once, after both pending lists are pruned.
    fragment.reloadRegisteredRecyclerView()
}
}
