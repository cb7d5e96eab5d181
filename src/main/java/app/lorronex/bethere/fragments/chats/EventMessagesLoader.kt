/*
 * Processes every message entry at once through DeferredMessageProcessor and gathers the non-null
 * results into the given list in timestamp order. It then sets the event's messages and latest
 * message and notifies the fragment.
 */
package app.lorronex.bethere.fragments.chats

import app.lorronex.bethere.model.ChatMessage
import app.lorronex.bethere.model.Event

import com.google.firebase.database.DatabaseReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Helper class to load and process messages for an event - ChatsFragment
 */
class EventMessagesLoader(
    private val messagesSnapshot: Map<String, Any>,
    private val event: Event,
    private val messages: ArrayList<ChatMessage>,
    private val fragment: ChatsFragment,
    private val query: DatabaseReference
) {
    suspend fun load(scope: CoroutineScope) {
        // Entries whose value is not a map are dropped; each remaining entry becomes an async job
        // started in the caller's scope.
        val deferred = messagesSnapshot.mapNotNull { (key, snapshot) ->
            (snapshot as? Map<String, Any>)?.let { messageSnapshot ->
                scope.async { DeferredMessageProcessor(fragment, messageSnapshot, event, key).process() }
            }
        }

        // Because deferred is an async job, we have to wait for all these to finish
        deferred.forEach { def ->
            val message = def.await()
            // Messages that processing returned as null are skipped.
            message?.let {
                messages.add(it)
                // The list is re-sorted after each add, so it stays in ascending timestamp order;
                // for example, timestamps 30 then 10 become 10, 30.
                if (messages.size > 1) {
                    messages.sortWith(TimestampComparator())
                }
            }
        }

        event.messages = messages
        // After the ascending sort, the last item has the greatest timestamp; an empty list falls
        // back to a system message.
        event.latestMessage = messages.lastOrNull() ?: fragment.createSystemMessage(event)
        // The chat list is updated before new-message observation starts, the same order the
        // listener's empty branch uses.
        fragment.updateNewEventChatList(event)
        fragment.observeNewMessages(event, query)
    }
}
