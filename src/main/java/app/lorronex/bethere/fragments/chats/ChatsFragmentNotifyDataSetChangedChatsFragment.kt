/*
 * Refreshes the chats adapter on the calling thread, and does nothing when there is no adapter.
 */
package app.lorronex.bethere.fragments.chats

internal fun ChatsFragment.notifyDataSetChangedChatsFragment() = chatsAdapter?.notifyDataSetChanged()
