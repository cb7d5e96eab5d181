/*
 * Turns each child added under a followers node into a NEW_FRIEND entry in the shared
 * userNotifications list. The child's key is used as a user ID, and its value must be a map with a
 * Long timestamp and a Boolean seen. The user is fetched on the IO dispatcher, then the entry is
 * added and the list re-sorted on the main thread. Changes, removals, moves and cancellation are
 * ignored.
 */
package app.lorronex.bethere

import androidx.lifecycle.lifecycleScope
import app.lorronex.bethere.model.UserNotification
import app.lorronex.bethere.model.UserNotificationType
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FollowersChildEventListener(private val activity: MainActivity) : ChildEventListener {
    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        var hasNotificationData = false
        // A child whose value is not a map, such as a plain true, is skipped.
        val notificationDataMap = snapshot.value as? Map<*, *> ?: return

        val timestamp = notificationDataMap["timestamp"] as? Long
        val seen = notificationDataMap["seen"] as? Boolean

        // Both fields must be present with these exact types, which is what makes the later !! on
        // timestamp and seen hold.
        if (timestamp != null && seen != null) {
            hasNotificationData = true
        }

        if (hasNotificationData) {
            try {
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    val user = Database.fetchUserWithUid(snapshot.key!!)
                    // If no user is found for the key, no notification is added.
                    user?.also { nonNullUser ->
                        val newNotification = UserNotification(
                            UserNotificationType.NEW_FRIEND,
                            timestamp!!,
                            null,
                            nonNullUser,
                            seen!!
                        )
                        // The add and the newest-first sort run together on the main thread, so
                        // the list is sorted again after every insert.
                        withContext(Dispatchers.Main) {
                            userNotifications.add(newNotification)

                            if (userNotifications.size > 1) {
                                userNotifications.sortByDescending { it.timestamp }
                            }
                        }
                    }
                }
            } catch (ex: Exception) {

            }
        }
    }

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

    }

    override fun onChildRemoved(snapshot: DataSnapshot) {

    }

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

    }

    override fun onCancelled(error: DatabaseError) {

    }
}
