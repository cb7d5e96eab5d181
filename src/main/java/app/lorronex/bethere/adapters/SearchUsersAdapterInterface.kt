/*
 * Lets the search adapter ask its host to open a user's profile.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User

interface SearchUsersAdapterInterface {
    fun handleOpenProfile(user: User)
}
