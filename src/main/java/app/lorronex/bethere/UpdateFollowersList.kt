package app.lorronex.bethere

import app.lorronex.bethere.managers.FollowersManager

// waits for the followers of the current user and then replaces the local cache with them
suspend fun updateFollowersList() {
    // Awaited before clearing, so the cache is never empty during the wait.
    val temp = FollowersManager.getFollowersAsync()
    currentUserFollowers.clear()
    currentUserFollowers.addAll(temp)
}
