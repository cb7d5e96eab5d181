/*
 * Serializable record of one notification, with an optional event and an optional user.
 */
package app.lorronex.bethere.model

import java.io.Serializable

data class UserNotification(
    var type: UserNotificationType,
    var timestamp: Long,
    var event: Event?,
    var user: User?,
    var seen: Boolean
) : Serializable
