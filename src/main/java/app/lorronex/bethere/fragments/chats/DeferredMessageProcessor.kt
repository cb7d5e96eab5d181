/*
 * Wraps one message entry so it can run as its own async job. It passes the stored map, event and
 * key straight to the fragment's processMessage and returns that result, which may be null.
 */
package app.lorronex.bethere.fragments.chats

import app.lorronex.bethere.model.ChatMessage
import app.lorronex.bethere.model.Event

/**
 * Helper class to process individual messages asynchronously - ChatsFragment
 */
class DeferredMessageProcessor(
    private val fragment: ChatsFragment,
    private val messageSnapshot: Map<String, Any?>,
    private val event: Event,
    private val key: String
) {
    suspend fun process(): ChatMessage? {
        return fragment.processMessage(messageSnapshot as Map<String, Any>, event, key)
    }
}
