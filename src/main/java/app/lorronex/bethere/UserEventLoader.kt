/*
 * Fetches one event by id from the user-posts node, builds an Event from the raw map, and copies
 * the current user's going, payment and access states onto it from the shared ID sets. It then
 * passes the event to openEventOnMapFromUserPosts on the main thread. A missing node or any
 * failure returns quietly and shows nothing.
 */
package app.lorronex.bethere

import app.lorronex.bethere.model.Event
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

suspend fun loadUserEvent(eventId: String, activity: MainActivity) {
    val snapshot = FirebaseDatabase.getInstance()
        .getReference("user-posts")
        .child(eventId)
        .get()
        .await()

    // If the node is absent or its value is not a map, this is null and the function returns
    // early.
    val map = snapshot.value as? Map<String, Any> ?: return

    val event: Event = try {
        Database.createEvent(map, eventId, "YOUR_API_KEY")
    } catch (e: Throwable) {
        return
    }

    try {
        event.isGoing = globalGoingToEventIDs.contains(eventId)
        event.isPaymentPending = currentUserPaymentPendingEventIDs.contains(eventId)
        event.isPaymentAccepted = currentUserPaymentAcceptedEventIDs.contains(eventId)
        event.isAccessPending = currentUserAccessPendingEventIDs.contains(eventId)
        event.isAccessAccepted = currentUserAccessAcceptedEventIDs.contains(eventId)

        // The fragment work has to run on the main thread, and an error it throws is dropped by
        // the surrounding catch.
        withContext(Dispatchers.Main) {
            openEventOnMapFromUserPosts(activity, event)
        }
    } catch (e: Throwable) {
        return
    }
}
