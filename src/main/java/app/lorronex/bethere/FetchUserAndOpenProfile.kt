package app.lorronex.bethere

import app.lorronex.bethere.model.User
import android.util.Log
import app.lorronex.bethere.utils.Database
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchUserAndOpenProfile(activity: MainActivity, userId: String) {
    try {
        // An unknown uid returns quietly, and any later exception, including a missing map
        // fragment, is logged below.
        val fetchedUser = Database.fetchUserWithUid(userId) ?: return

        // Set relationship flags
        fetchedUser.isFriend = currentUserFriends.any { it.uid == userId }
        fetchedUser.hasBeenRequested = currentUserFriendsRequestedIDs.contains(userId)
        fetchedUser.hasRequestedCurrentUser = currentUserFriendRequestsIDs.contains(userId)

        // The fragment lookup and UI call must run on Main.
        withContext(Dispatchers.Main) {
            openUserProfileOnMap(activity, fetchedUser)
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Failures are logged
        Log.e("fetchUserAndOpenProfile", "Failed to open profile for $userId", e)
    }
}
