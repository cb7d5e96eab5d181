/*
 * Callback through which the participants adapter asks its host to open a user's profile.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User

interface ParticipantsAdapterInterface {

    fun handleOpenUserProfile(user: User)
}
