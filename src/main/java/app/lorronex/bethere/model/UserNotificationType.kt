/*
 * Lists the notification kinds used as the type of a UserNotification, covering friendship, event,
 * chat, payment and access updates.
 */
package app.lorronex.bethere.model

enum class UserNotificationType {
    FRIEND_REQUEST,
    NEW_FRIEND,
    EVENT_INVITATION,
    PERSON_EVENT_CHAT_MESSAGE,
    BUSINESS_EVENT_CHAT_MESSAGE,
    BUSINESS_EVENT,
    NEW_PAYMENT_PROOF,
    NEW_PAYMENT_ACCEPTED,
    NEW_ACCESS_REQUEST,
    ACCESS_ACCEPTED,
    PAYMENT_PROOF_ACCEPTED,
    NEW_USER_GOING_PERSON_EVENT,
    NEW_USER_GOING_BUSINESS_EVENT
}
