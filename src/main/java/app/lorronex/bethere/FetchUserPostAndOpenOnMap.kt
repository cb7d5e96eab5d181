/*
 * Loads one event by id from the user-posts node and turns the record into an Event. It sets the
 * current user's going, payment and access flags by membership in the shared ID collections, then
 * opens the full event on the map from the main thread. An absent or non-map record, or a build
 * error, ends quietly.
 */
package app.lorronex.bethere

import app.lorronex.bethere.model.Event
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

suspend fun fetchUserPostAndOpenOnMap(activity: MainActivity, eventId: String) {
    // A failed read is not caught here and reaches the caller.
    val snapshot = FirebaseDatabase.getInstance().getReference("user-posts")
        .child(eventId)
        .get()
        .await()

    val map = snapshot.value as? Map<String, Any> ?: return

    val event = runCatching {
        Database.createEvent(map, eventId, "YOUR_SECRET_KEY")
    }.getOrNull() ?: return

    try {
        event.isGoing = globalGoingToEventIDs.contains(eventId)
        event.isPaymentPending = currentUserPaymentPendingEventIDs.contains(eventId)
        event.isPaymentAccepted = currentUserPaymentAcceptedEventIDs.contains(eventId)
        event.isAccessPending = currentUserAccessPendingEventIDs.contains(eventId)
        event.isAccessAccepted = currentUserAccessAcceptedEventIDs.contains(eventId)

        // ✅ Now switch to main thread to trigger UI action
        withContext(Dispatchers.Main) {
            openEventOnMapFromUserPosts(activity, event)
        }
    } catch (e: Throwable) {
        // Failures are silently ignored
    }
}
