/*
 * Builds a ChatMessage for an event's latest message and passes it to resultCallback once the
 * sender has been fetched with Database.fetchUserWithUid. If the fetch throws or returns null, or
 * building the message throws, the callback is never invoked.
 */
package app.lorronex.bethere.fragments.chats

import app.lorronex.bethere.model.ChatMessage
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.getLatestEventMessageOnDataChange(
    messageID: String,
    event: Event,
    messageSnapshot: HashMap<String, Any>,
    timestamp: Long,
    resultCallback: (ChatMessage) -> Unit,
    fromUserId: String
) {
    val fromUser: User?
    try {
        fromUser = async { Database.fetchUserWithUid(uid = fromUserId) }.await()
    } catch (e: Exception) {
        return
    }
    try {
        // A missing text entry becomes the string "null" through toString.
        fromUser?.let { nonNullUser ->
            ChatMessage(
                messageID = messageID,
                event = event,
                text = messageSnapshot["text"].toString(),
                fromUser = nonNullUser,
                toEvent = event,
                timestamp = timestamp
            ).let(resultCallback)
        }
    } catch (e: Exception) {
        return
    }

}
