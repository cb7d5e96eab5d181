/*
 * Declares five handler callbacks an implementer must supply: one receives a User, and the other
 * four each receive an Event.
 */
package app.lorronex.bethere

import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User

interface UserNotificationInterface {
    fun handleOpenUserProfile(user: User)

    fun handleOpenChatLog(event: Event)

    fun handleOpenFullEvent(event: Event)

    fun handleOpenVerifyPayment(event: Event)

    fun handleOpenBusinessFullEvent(event: Event)
}
