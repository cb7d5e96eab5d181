/*
 * Callback through which the invite list hands a tapped user to its host.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User

interface InviteFriendsAdapterInterface {
    fun handleRequest(user: User, position: Int)
}
