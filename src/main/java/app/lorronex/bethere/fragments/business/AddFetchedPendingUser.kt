package app.lorronex.bethere.fragments.business

import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database

internal suspend fun addFetchedPendingUser(userID: String, pendingAccessUsers: ArrayList<User>) {
  try {
    val fetchedUser = Database.fetchUserWithUid(userID)
      if (fetchedUser != null) {
          synchronized(pendingAccessUsers) {
              pendingAccessUsers.add(fetchedUser)
          }
      }
  } catch (_: Exception) {}
}
