/*
 * Lets the edit screen tell its host that the current user's data changed.
 */
package app.lorronex.bethere.fragments.business

interface EditBusinessProfileToUserProfileListener {
    fun onUserUpdated()
}
