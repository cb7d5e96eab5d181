package app.lorronex.bethere.fragments.chats

import app.lorronex.bethere.model.Event

/**
 * Helper class to fetch a going-to event - ChatsFragment
 */
class GoingToEventFetcher(
    private val fragment: ChatsFragment,
    private val eventId: String
) {
    /**
     * Same lookup as MissingEventFetcher; null means the event could not be loaded.
     */
    suspend fun fetch(): Event? {
        return fragment.fetchEventFromDatabase(eventId)
    }
}
