/*
 * Adds the user behind a new child entry to the checked-in list, unless that uid is already there.
 */
package app.lorronex.bethere.fragments.ticket

import app.lorronex.bethere.utils.Database
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChildAddedHandler(
    private val fragment: ScanTicketFragment,
    private val sanitizedId: String,
    private val userId: String,
) {
    suspend fun run() {
    // Email-like ids are looked up among the fragment's non-user registrations, and other ids are
    // fetched from the database.
    if (fragment.isValidEmail(sanitizedId)) {
        val user = fragment.nonUserRegistrationUsers.find { it.uid == userId }
        if (user != null && fragment.checkedInUsers.none { it.uid == user.uid }) {
            // List and view changes run on the main thread.
            withContext(Dispatchers.Main) {
                addCheckedInUser(fragment, user, userId)
            }
        }
    } else {
        val user = Database.fetchUserWithUid(userId)
        if (user != null && fragment.checkedInUsers.none { it.uid == user.uid }) {
            withContext(Dispatchers.Main) {
                AddCheckedInUserAction(fragment, user, userId).run()
            }
        }
    }
}
}
