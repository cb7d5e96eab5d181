/*
 * Callbacks a host implements for a row press and for accepting or removing a request.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User

interface ParticipantsRequestAdapterInterface {
    fun handleOpenUserProfile(user: User)
    fun handleAcceptRequest(user: User)
    fun handleRemoveRequest(user: User)
}
