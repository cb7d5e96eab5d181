/*
 * Handles a newly reported message: processMessage resolves it into a ChatMessage and may suspend
 * for a sender fetch. Then, on the main thread, the message becomes the event's latest, is
 * appended and sorted by timestamp, and updateNewEventChatList upserts the event. A message that
 * cannot be resolved changes nothing.
 */
package app.lorronex.bethere.fragments.chats

import app.lorronex.bethere.model.ChatMessage
import app.lorronex.bethere.model.Event

import com.google.firebase.database.DataSnapshot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatsFragment.onChildAddedMessage(
    messageSnapshot: Map<String, Any>,
    event: Event,
    dataSnapshot: DataSnapshot
) {
    val newMessage: ChatMessage? = processMessage(
        messageSnapshot = messageSnapshot,
        event = event,
        messageKey = dataSnapshot.key!!
    )

    withContext(context = Dispatchers.Main) {
        if (newMessage != null) {
            event.latestMessage = newMessage
            event.messages.add(newMessage)
            if (event.messages.count() > 1) {
                event.messages.sortBy { it1 -> it1.timestamp }
            }
            updateNewEventChatList(event = event)
        }
    }
}
