/*
 * Callbacks a host implements to open profiles and accept or delete requests.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User

interface FriendRequestAdapterInterface {
    fun handleOpenUserProfile(user: User)
    fun handleAcceptRequest(user: User)
    fun handleDeleteRequest(user: User)
}
