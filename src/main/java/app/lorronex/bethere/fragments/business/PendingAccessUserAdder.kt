/*
 * Fetches the user stored under userID, adds it to the fragment's pendingAccessUsers, and then
 * reloads that list's view on the main thread.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PendingAccessUserAdder(
    private val userID: String,
    private val fragment: VerifyPaymentFragment
) {
    suspend fun execute() {
        val user = Database.fetchUserWithUid(userID)
        if (user != null) {
            // The check and the add share one lock, so concurrent calls cannot both add the same
            // uid.
            val added = synchronized(fragment.pendingAccessUsers) {
                if (fragment.pendingAccessUsers.none { it.uid == user.uid }) {
                    fragment.pendingAccessUsers.add(user)
                    true
                } else {
                    false
                }
            }
            // A null fetch or a duplicate uid skips the reload.
            if (added) {
                withContext(Dispatchers.Main) {
                    fragment.reloadPendingAccessRecyclerView()
                }
            }
        }
    }
}
