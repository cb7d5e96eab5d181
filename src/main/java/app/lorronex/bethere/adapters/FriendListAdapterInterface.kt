/*
 * Callback a host implements to open a tapped friend's profile.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User

interface FriendListAdapterInterface {
    fun handleOpenUserProfile(user: User)
}
