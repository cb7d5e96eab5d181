/*
 * Turns a change at an event's messages node into chat list updates. If data exists, the map goes
 * to EventMessagesLoader in a coroutine. Otherwise the event gets a single system message. Both
 * paths end by calling updateNewEventChatList and then observeNewMessages with the same reference.
 * Cancellation is ignored.
 */
package app.lorronex.bethere.fragments.chats

import app.lorronex.bethere.model.ChatMessage
import app.lorronex.bethere.model.Event

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Custom event listener for event messages - ChatsFragment
 */
class EventMessagesListener(
    private val event: Event,
    private val fragment: ChatsFragment,
    private val query: DatabaseReference
) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Updates that arrive after the fragment is detached are dropped, so the fragment is not
        // touched.
        if (!fragment.isAdded) return
        val messages = arrayListOf<ChatMessage>()

        if (dataSnapshot.exists()) {
            // A value that is not a map returns here, so neither the chat list update nor the
            // observeNewMessages call happens.
            val messagesSnapshot = dataSnapshot.value as? Map<String, Any> ?: return
            
            // The coroutine runs in the fragment's lifecycleScope on the main thread, so it is
            // cancelled when that lifecycle is destroyed.
            fragment.lifecycleScope.launch(Dispatchers.Main) {
                EventMessagesLoader(
                    messagesSnapshot = messagesSnapshot,
                    event = event,
                    messages = messages,
                    fragment = fragment,
                    query = query
                ).load(this)
            }
        } else {
            // With no messages, the system message becomes both the only message and the latest
            // one.
            val systemMessage = fragment.createSystemMessage(event)
            event.messages = arrayListOf(systemMessage)
            event.latestMessage = systemMessage
            fragment.updateNewEventChatList(event)
            fragment.observeNewMessages(event, query)
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {}
}
