/*
 * Adds a user whose access was accepted to the fragment's accepted list, returning early if the
 * uid is already there. Non-external users are fetched from Database by uid. External users are
 * built from the userInfo map and are also taken off the pending list. The accepted list is
 * changed under its own lock, and each recycler view reload runs on the main dispatcher.
 */
package app.lorronex.bethere.fragments.business

import android.util.Log
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VerifyPaymentFragment.handleAcceptedAccessUserAdded(
    isExternal: Boolean,
    userInfo: Map<String, Any>,
    userID: String
) {
    // Uids are compared with ',' normalized to '.'
    val acceptedAccessUserExists = acceptedAccessUsers.any {
        it.uid.replace(",", ".") == userID.replace(",", ".")
    }
    if (acceptedAccessUserExists) {
        return
    }

    // For internal users, a null fetch adds nothing, and a failed fetch is only logged.
    if (!isExternal) {
        try {
            val fetchedUser = Database.fetchUserWithUid(userID)
            if (fetchedUser != null) {
                synchronized(acceptedAccessUsers) {
                    acceptedAccessUsers.add(fetchedUser)
                }
                withContext(Dispatchers.Main) {
                    reloadAcceptedAccessRecyclerView()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("VerifyPaymentFragment", "Failed to fetch accepted access user $userID", e)
        }
        return
    }

    // Missing or non-string entries fall back to these defaults.
    val name = userInfo["name"] as? String ?: "External User"
    val locale = userInfo["locale"] as? String ?: "es"
    val externalUser = User(
        mapOf(
            "uid" to userID,
            "name" to name,
            "isEmailUser" to true,
            "locale" to locale,
            "isAccessAccepted" to true
        )
    )
    synchronized(acceptedAccessUsers) {
        acceptedAccessUsers.add(externalUser)
    }
    withContext(Dispatchers.Main) {
        reloadAcceptedAccessRecyclerView()
    }

    // The pending list is changed on the main thread, where its adapter reads it.
    withContext(Dispatchers.Main) {
        val pendingIndex = pendingAccessUsers.indexOfFirst {
            it.uid.replace(",", ".") == userID.replace(",", ".")
        }
        // indexOfFirst gives -1 when no pending entry matches, and then the pending view is not
        // reloaded.
        if (pendingIndex != -1) {
            pendingAccessUsers.removeAt(pendingIndex)
            reloadPendingAccessRecyclerView()
        }
    }
}
