/*
 * Declares one callback that receives an updated Event.
 */
package app.lorronex.bethere.fragments.chats

import app.lorronex.bethere.model.Event

interface OnEventUpdatedListener {
    fun onEventUpdated(updatedEvent: Event)
}
