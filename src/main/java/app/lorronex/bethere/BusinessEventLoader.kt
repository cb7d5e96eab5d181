/*
 * Fetches one event by id from the business-posts node, builds an Event from the raw map, sets its
 * going, payment and access flags from the current user's shared ID sets, and then opens its chat
 * log on the main thread. A missing node or any failure along the way returns quietly and opens
 * nothing.
 */
package app.lorronex.bethere

import app.lorronex.bethere.model.Event
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

suspend fun loadBusinessEvent(eventId: String, activity: MainActivity) {
    val snapshot = FirebaseDatabase.getInstance()
        .getReference("business-posts")
        .child(eventId)
        .get()
        .await()

    // A missing node or a value that is not a map becomes null here, so the function stops before
    // building an event.
    val map = snapshot.value as? Map<String, Any> ?: return

    val event: Event = try {
        Database.createEvent(map, eventId, "YOUR_API_KEY")
    } catch (e: Throwable) {
        return
    }

    // The flags and the UI call share one try, so a failure while opening the chat log is dropped
    // too.
    try {
        event.isGoing = globalGoingToEventIDs.contains(eventId)
        event.isPaymentPending = currentUserPaymentPendingEventIDs.contains(eventId)
        event.isPaymentAccepted = currentUserPaymentAcceptedEventIDs.contains(eventId)
        event.isAccessPending = currentUserAccessPendingEventIDs.contains(eventId)
        event.isAccessAccepted = currentUserAccessAcceptedEventIDs.contains(eventId)

        // The fragment manager lookup in openChatLog has to run on the main thread.
        withContext(Dispatchers.Main) {
            openChatLog(activity, event)
        }
    } catch (e: Throwable) {
        return
    }
}
