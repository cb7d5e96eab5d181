/*
 * Reads one event node under user-posts, builds an event from it, flags the current user's going,
 * payment and access state from MainActivity's ID collections, and opens it on the current map
 * tab.
 */
package app.lorronex.bethere

import app.lorronex.bethere.utils.Database
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

suspend fun MainActivity.loadEventFromPosts(eventId: String) {
    val snap = FirebaseDatabase.getInstance()
        .getReference("user-posts")
        .child(eventId)
        .get()
        .await()
    // A missing node yields null, so the function returns quietly; exceptions from the read above
    // are not caught here and reach the caller.
    val data = snap.value as? Map<String, Any?> ?: return
    try {
        val ev = Database.createEvent(
            data,
            eventId,
            "EVENT_KEY_PLACEHOLDER"
        )
        ev.isGoing = globalGoingToEventIDs.contains(eventId)
        ev.isPaymentPending = currentUserPaymentPendingEventIDs.contains(eventId)
        ev.isPaymentAccepted = currentUserPaymentAcceptedEventIDs.contains(eventId)
        ev.isAccessPending = currentUserAccessPendingEventIDs.contains(eventId)
        ev.isAccessAccepted = currentUserAccessAcceptedEventIDs.contains(eventId)
        withContext(Dispatchers.Main) { openFullEventOnMap(ev) }
    } catch (_: Throwable) {}
}
