package app.lorronex.bethere.fragments.chats

import app.lorronex.bethere.model.ChatMessage

import kotlin.comparisons.compareValues

/**
 * Helper class to sort messages by timestamp - ChatsFragment
 */
class TimestampComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        // Ascending order puts the oldest first, so the last element is the newest.
        return compareValues(a.timestamp.toInt(), b.timestamp.toInt())
    }
}
