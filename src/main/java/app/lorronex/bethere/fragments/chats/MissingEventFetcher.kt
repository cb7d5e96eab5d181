package app.lorronex.bethere.fragments.chats

import app.lorronex.bethere.model.Event

/**
 * Helper class to fetch a missing event - ChatsFragment
 * This small class runs in parallel for each missing event
 */
class MissingEventFetcher(
    private val fragment: ChatsFragment,
    private val eventId: String
) {
    /**
     * A null result is later dropped by MissingEventsLoader.
     */
    suspend fun fetch(): Event? {
        return fragment.fetchEventFromDatabase(eventId)
    }
}
