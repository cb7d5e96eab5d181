/*
 * Lets the adapter report a delete tap with the user and position.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User

interface RequestedFriendsAdapterInterface {
    fun deleteRequest(user: User, position: Int)
}
