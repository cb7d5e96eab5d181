package app.lorronex.bethere.fragments.chats

import app.lorronex.bethere.model.Event

/**
 * Lambda class for event deletion predicate.
 */
internal class ChatsFragmentOnEventDeleted(private val eventId: String) : (Event) -> Boolean {
    /**
     * Matches only events whose eventID equals the given id.
     */
    override fun invoke(it: Event): Boolean {
        return it.eventID == eventId
    }
}
