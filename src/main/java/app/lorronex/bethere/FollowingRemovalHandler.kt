/*
 * After a user is unfollowed, removes from the shared events list each event that user co-hosts
 * and that no other still-followed co-host keeps alive. It then posts the removed IDs and
 * refreshes the following list.
 */
package app.lorronex.bethere

import app.lorronex.bethere.managers.FollowingManager

class FollowingRemovalHandler(
    private val activity: MainActivity,
    private val unfollowedUserID: String
) {
    suspend fun handle() {
        val followingNow = FollowingManager.getFollowingUserIdsAsync()

        val toRemove = events.filter { event ->
            val hostsUnfollowedUser = event.coHosts.any { it.uid == unfollowedUserID }
            if (!hostsUnfollowedUser) return@filter false

            val isOnlyHost = event.coHosts.size == 1

            val hasOtherFollowedHost = event.coHosts.any { coHost ->
                coHost.uid != unfollowedUserID && followingNow.contains(coHost.uid)
            }

            // Example: with co-hosts A (unfollowed) and B, the event stays only if B is still
            // followed.
            isOnlyHost || !hasOtherFollowedHost
        }

        // Events with a null eventID are left out of this list.
        val removedIDs = ArrayList(toRemove.mapNotNull { it.eventID })
        events.removeAll { it.eventID in removedIDs }

        activity.eventsRemovedNotification.postValue(removedIDs)

        activity.updateFollowingList()
    }
}
