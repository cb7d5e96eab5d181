package app.lorronex.bethere.fragments.chats

import app.lorronex.bethere.model.Event

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Helper class to load missing events - ChatsFragment
 * Fetches every missing event in parallel and drops the ones that could not be loaded
 */
class MissingEventsLoader(
    private val missingEventIDs: List<String>,
    private val fragment: ChatsFragment
) {
    suspend fun load(scope: CoroutineScope): List<Event> {
        // One async job per ID on Dispatchers.IO, so all fetches run at once.
        val deferredEvents = missingEventIDs.map { missingId ->
            scope.async(Dispatchers.IO) {
                MissingEventFetcher(fragment, missingId).fetch()
            }
        }
        
        // Order follows the ID list, but null events are removed, so the result can be shorter.
        return deferredEvents.awaitAll().filterNotNull()
    }
}
