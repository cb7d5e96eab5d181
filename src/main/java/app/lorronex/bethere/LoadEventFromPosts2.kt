/*
 * Reads the node user-posts/<eventId>, turns it into an event with the user's status flags set,
 * and hands it to showFullEventOnMap on the main thread.
 */
package app.lorronex.bethere

import app.lorronex.bethere.utils.Database
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

suspend fun MainActivity.loadEventFromPosts2(eventId: String) {
    val snap = FirebaseDatabase.getInstance()
        .getReference("user-posts")
        .child(eventId)
        .get()
        .await()
    val data = snap.value as? Map<String, Any?> ?: return
    // Any Throwable from building, flagging or displaying the event is swallowed, so a failure
    // leaves the map unchanged and gives the caller no signal.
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
        withContext(Dispatchers.Main) { showFullEventOnMap(ev) }
    } catch (_: Throwable) {}
}
