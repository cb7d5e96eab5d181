/*
 * Declares one callback, didUpdateCurrentUser, with no parameters or result, for implementers to
 * supply.
 */
package app.lorronex.bethere.fragments.profile

interface ProfileInterface {
    fun didUpdateCurrentUser()
}
