/*
 * Callback that tells the host a chat's event was deleted.
 */
package app.lorronex.bethere.fragments.chats

interface ChatLogFragmentInterface {
    fun onEventDeleted(eventId: String)
}
