/*
 * Reads one public post from the realtime database, turns it into an Event, and adds it to the
 * shared events list if its ID is new. It then pushes the event to the map's new-event
 * notification. The check, add and notify happen together on the main thread.
 */
package app.lorronex.bethere

import app.lorronex.bethere.utils.Database
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class FollowingEventFetcher(
    private val eventID: String,
    private val activity: MainActivity
) {
    suspend fun fetch() {
        val postRef = FirebaseDatabase.getInstance().reference
            .child("user-posts-public").child(eventID)

        val postSnapshot = postRef.get().await()
        // If the snapshot is missing or is not a map, the fetch ends quietly.
        val publicPost =
            postSnapshot.value as? Map<String, Any> ?: return

        try {
            val event = Database.createEvent(
                publicPost,
                eventID,
                "gpBrD-HsvAvlXxQOc2nqdBqQW5w4G_dQ5qq4Id4h-no"
            )

            // Because the check and add run on the main thread, they never interleave with other
            // main-thread changes to events.
            withContext(Dispatchers.Main) {
                if (events.none { it.eventID == event.eventID }) {
                    events.add(event)
                    activity.mapFragmentNewEventNotification.value = event
                }
            }
        } catch (e: Exception) {
            // If building the event fails, nothing is added and no notification is sent.
            return
        }
    }
}
