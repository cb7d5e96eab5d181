package app.lorronex.bethere

import app.lorronex.bethere.managers.FollowingManager

// waits for the people that the current user follows and then replaces the local cache with them
suspend fun updateFollowingList() {
    // Awaited before clearing, so the cache is never empty during the wait.
    val temp = FollowingManager.getFollowingAsync()
    currentUserFollowing.clear()
    currentUserFollowing.addAll(temp)
    // The people followed are the friends offered for invitations (fetchFollowingUser(friendUID)).
    currentUserFriends = currentUserFollowing
}
