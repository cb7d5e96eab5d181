/*
 * Callback contract through which an implementer receives a User together with a Boolean flag.
 */
package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.User

interface ProfileBackInterface {
	fun didUpdateUser(user : User, isComingFromFriendRequests : Boolean)
}
