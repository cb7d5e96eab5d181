/*
 * Fetches one user by uid and appends them to the fragment's registered list. It skips users who
 * are missing, already listed, checked in, the current user or a co-host.
 */
package app.lorronex.bethere.fragments.ticket

import app.lorronex.bethere.utils.Database
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RegisteredUserAddedHandler (
    private val userId : String,
    private val fragment: ScanTicketFragment,
    private val coHostUIDs: Set<String>
) {
    suspend operator fun invoke() {
        val user = Database.fetchUserWithUid(userId)
        if (user == null) return
        if (fragment.registeredUsers.any { it.uid == user.uid }) return
        if (fragment.checkedInUsers.any { it.uid == user.uid }) return
        if (userId == fragment.currentUser.uid) return
        if (coHostUIDs.contains(userId)) return // co-hosts are not listed as registered users

        fragment.registeredUsers.add(user)
        // The list view is reloaded on Main because invoke may run on another dispatcher.
        withContext(Dispatchers.Main) {
            fragment.reloadRegisteredRecyclerView()
        }
    }
}
