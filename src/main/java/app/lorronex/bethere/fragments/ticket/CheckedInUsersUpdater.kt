/*
 * Replaces the fragment's checked-in list with a given batch and rebuilds its registered list from
 * the going users. It then refreshes both lists and starts the observers for the event.
 */
package app.lorronex.bethere.fragments.ticket

import app.lorronex.bethere.model.User

internal class CheckedInUsersUpdater(
    private val fragment: ScanTicketFragment,
    private val allGoingUsers: ArrayList<User>,
) : (ArrayList<User>) -> Unit {
    override fun invoke(checkedInUsersToAdd: ArrayList<User>) {
        fragment.checkedInUsers.clear()
        fragment.checkedInUsers.addAll(checkedInUsersToAdd)

        // registered users are the going users who are neither checked in nor the current user
        val checkedInUserIDs = fragment.checkedInUsers.map { user -> user.uid}.toSet()
        println("BTHR_SYSTEMOUT: checkedInUserIDs are ${checkedInUserIDs}")
        // Example: if A, B and C are going, B is checked in and C is the current user, only A
        // stays registered.
        val filteredGoingUsers = allGoingUsers.filter { it.uid !in checkedInUserIDs && it.uid != fragment.currentUser.uid }
        for (goingUser in filteredGoingUsers) {
            println("BTHR_SYSTEMOUT: filteredGoingUser is ${goingUser.uid}")
        }
        // A new ArrayList is assigned, so later edits to the registered list leave allGoingUsers
        // unchanged.
        fragment.registeredUsers = ArrayList(filteredGoingUsers)
        fragment.reloadCheckedInRecyclerView()
        fragment.reloadRegisteredRecyclerView()

        fragment.observeCheckedInUsers(fragment.event.eventID)
        fragment.observeRegisteredUsers(fragment.event.eventID)
        fragment.observeNonUserRegisteredUsers(fragment.event.eventID)
    }
}
