/*
 * Fetches one user by ID and appends it to a shared list under a lock, logging any failure except
 * cancellation.
 */
package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun addFetchedPendingUser(userID: String, pendingAccessUsers: ArrayList<User>) {
  try {
    val fetchedUser = Database.fetchUserWithUid(userID)
      if (fetchedUser != null) {
          synchronized(pendingAccessUsers) {
              pendingAccessUsers.add(fetchedUser)
          }
      }
  } catch (e: CancellationException) {
    // Cancellation is rethrown so the enclosing coroutine still stops instead of being swallowed
    // below.
    throw e
  } catch (e: Exception) {
    Log.e("addFetchedPendingUser", "Failed to fetch pending user $userID", e)
  }
}
