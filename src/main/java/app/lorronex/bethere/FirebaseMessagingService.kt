/*
 * Receives Firebase Cloud Messaging traffic for this device: new tokens go to
 * storeTokenInDatabase, and data messages become local notifications. onMessageReceived reads the
 * notificationType key from the data map and checks that the fields each type needs are present.
 * It builds a localized title and body from string resources plus payload values, then calls
 * showNotification with a UserNotificationType. showNotification maps that type back to a
 * notificationType string and puts it, with an eventID, userID or eventName, as extras on an
 * Intent to MainActivity that the notification opens when tapped. Every notification is posted
 * with ID 0 on the channel registered in BthrApplication.
 */
package app.lorronex.bethere

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.model.UserNotificationType
import com.google.firebase.messaging.RemoteMessage

class FirebaseMessagingService: com.google.firebase.messaging.FirebaseMessagingService() {

    /**
     * Called when FCM issues or rotates this device's token; storing it keeps the user's fcmTokens
     * entries current, provided someone is signed in.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        storeTokenInDatabase(token)
    }


    /**
     * Only the data payload drives this method. A message without notificationType, with a type
     * not matched below, or missing a required field shows nothing and gives no error.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        if (data["notificationType"] == null) {
            return
        }
        
        when(data["notificationType"]) {
            "new-user-business-event" -> {
                // Both new-user branches need eventID, username and eventName. For username u1 and
                // eventName Party the body reads "u1 <subtitle> Party.".
                val eventID = data["eventID"]
                val username = data["username"]
                val eventName = data["eventName"]
                if (eventID != null && eventName != null && username != null) {
                    val title = getString(R.string.notification_new_user_going_title)
                    val body = getString(R.string.notification_new_user_going_subtitle)
                    showNotification(title, "$username $body $eventName.", eventID = eventID, userNotificationType = UserNotificationType.NEW_USER_GOING_BUSINESS_EVENT)
                }
            }

            "new-user-personal-event" -> {
                // Same wording as the business branch; only the UserNotificationType differs, and
                // so the notificationType extra a tap delivers.
                val eventID = data["eventID"]
                val username = data["username"]
                val eventName = data["eventName"]
                if (eventID != null && eventName != null && username != null) {
                    val title = getString(R.string.notification_new_user_going_title)
                    val body = getString(R.string.notification_new_user_going_subtitle)
                    showNotification(title, "$username $body $eventName.", eventID = eventID, userNotificationType = UserNotificationType.NEW_USER_GOING_PERSON_EVENT)
                }
            }

            "friend-request" -> {
                // The sender's userID is passed on so the tapped notification can tell
                // MainActivity which user sent the request.
                val userID = data["userID"]
                val name = data["username"]
                if (userID != null && name != null) {
                    val title = getString(R.string.friend_request_title)
                    val body = getString(R.string.friend_request_message)
                    showNotification(title, "${name} $body", userId = userID, userNotificationType = UserNotificationType.FRIEND_REQUEST)
                }
            }

            "friend-request-accepted" -> {
                val userID = data["userID"]
                val name = data["username"]
                // Both userID and username must be present; the nested check means a missing name
                // also shows nothing. The body puts the name last, e.g. "<accepted message> u1".
                if (userID != null) {
                    val title = getString(R.string.friend_request_accepted_title)
                    val body = getString(R.string.friend_request_accepted_message)
                    if (name != null) {
                        showNotification(title, "$body $name", userId = userID, userNotificationType = UserNotificationType.NEW_FRIEND)
                    }
                }
            }

            "invitation" -> {
                // The event name follows the message text, e.g. "<invitation message> Party".
                val eventID = data["eventID"]
                val name = data["eventName"]
                if (eventID != null) {
                    val title = getString(R.string.invitation_title)
                    val body = getString(R.string.invitation_message)
                    if (name != null) {
                        showNotification(title, "$body $name", eventID = eventID, userNotificationType = UserNotificationType.EVENT_INVITATION)
                    }
                }
            }

            "personal-event-invite-request" -> {
                // Reuses the invitation strings and EVENT_INVITATION, so a tap delivers
                // notificationType invitation, not this branch's own key.
                val eventID = data["eventID"]
                val name = data["eventName"]
                if (eventID != null) {
                    val title = getString(R.string.invitation_title)
                    val body = getString(R.string.invitation_message)
                    if (name != null) {
                        showNotification(title, "$body $name", eventID = eventID, userNotificationType = UserNotificationType.EVENT_INVITATION)
                    }
                }
            }

            "user-event-message" -> {
                // fromUserID and messageID must be present but are not passed on; the event name
                // becomes the title and the body reads "sender: text".
                val eventID = data["eventID"]
                val userID = data["fromUserID"]
                val messageID = data["messageID"]
                val messageText = data["messageText"]
                val fromUserName = data["fromUsername"]
                val eventName = data["eventName"]
                if (eventID != null && userID != null && messageID != null && eventName != null && fromUserName != null && messageText != null) {
                    showNotification(eventName, "$fromUserName: $messageText",  eventID = eventID, userNotificationType = UserNotificationType.PERSON_EVENT_CHAT_MESSAGE)
                }
            }

            "business-event-message" -> {
                // Same required fields as the personal chat branch; only the type, and so the
                // notificationType extra on tap, differs.
                val eventID = data["eventID"]
                val userID = data["fromUserID"]
                val messageID = data["messageID"]
                val messageText = data["messageText"]
                val fromUserName = data["fromUsername"]
                val eventName = data["eventName"]
                if (eventID != null && userID != null && messageID != null && eventName != null && fromUserName != null && messageText != null) {
                    showNotification(eventName, "$fromUserName: $messageText",  eventID = eventID, userNotificationType = UserNotificationType.BUSINESS_EVENT_CHAT_MESSAGE)
                }
            }

            "business-event" -> {
                val eventID = data["eventID"]
                val eventName = data["eventName"]
                val eventInterest = data["eventInterest"]
                // A present eventInterest is parsed with Interest.fromString; when no Interest
                // results, the branch below shows the raw string instead.
                val interest = if (eventInterest != null) Interest.fromString(eventInterest) else null
                if (eventID != null) {
                    val title = getString(R.string.business_event_notification_title)
                    val message1 = getString(R.string.business_event_notification_message1)
                    val message2 = getString(R.string.business_event_notification_message2)
                    if (eventName != null) {
                        // With a parsed interest its localized label from resId is inserted.
                        // message2 follows the label with no space, e.g. "<message1>
                        // Music<message2> Party", so any separator must be inside the resource.
                        if (interest != null) {
                            showNotification(title, "$message1 ${getString(interest.resId)}$message2 $eventName", eventID = eventID, eventName = eventName, userNotificationType = UserNotificationType.BUSINESS_EVENT)
                        } else {
                            // Here orEmpty() turns a missing interest into an empty string, and
                            // eventName is not passed, so the Intent's eventName extra is null.
                            showNotification(title, "$message1 ${eventInterest.orEmpty()}$message2 $eventName", eventID = eventID, userNotificationType = UserNotificationType.BUSINESS_EVENT)
                        }
                    }
                }
            }

            "new-payment-proof" -> {
                val eventID = data["eventID"]
                val username = data["username"]
                val eventName = data["eventName"]
                // The flag arrives as text; only the exact string true picks the accepted wording,
                // and anything else, including absence, gives the proof wording.
                val isMercadoPagoPayment = data["isMercadoPagoPayment"]
                if (eventID != null && eventName != null && username != null) {
                    if (isMercadoPagoPayment == "true") {
                        val title = getString(R.string.notification_new_payment_accepted_title)
                        val subtitle = getString(R.string.notification_new_payment_accepted_subtitle)
                        showNotification(title, "$username $subtitle $eventName.", eventID = eventID, userNotificationType = UserNotificationType.NEW_PAYMENT_ACCEPTED)
                    } else {
                        val title = getString(R.string.notification_new_payment_proof_title)
                        val subtitle = getString(R.string.notification_new_payment_proof_subtitle1)
                        val subtitle2 = getString(R.string.notification_new_payment_proof_subtitle2)
                        // subtitle2 is joined to eventName with no space, e.g. "<subtitle> u1
                        // <subtitle2>Party.".
                        showNotification(title, "$subtitle $username $subtitle2$eventName.", eventID = eventID, userNotificationType = UserNotificationType.NEW_PAYMENT_PROOF)
                    }
                }
            }

            "new-payment-accepted" -> {
                val eventID = data["eventID"]
                val username = data["username"]
                val eventName = data["eventName"]
                if (eventID != null && eventName != null && username != null) {
                    val title = getString(R.string.notification_new_payment_accepted_title)
                    val subtitle = getString(R.string.notification_new_payment_accepted_subtitle)
                    showNotification(title, "$username $subtitle $eventName.", eventID = eventID, userNotificationType = UserNotificationType.NEW_PAYMENT_ACCEPTED)
                }
            }

            "payment-proof-accepted" -> {
                val eventID = data["eventID"]
                val eventName = data["eventName"]
                if (eventID != null && eventName != null) {
                    val title = getString(R.string.notification_payment_proof_accepted_title)
                    val subtitle = getString(R.string.notification_payment_proof_accepted_subtitle)
                    // The escape pair after the exclamation mark is one character written as a
                    // UTF-16 surrogate pair.
                    showNotification(title, "$subtitle $eventName! \uD83C\uDF89", eventID = eventID, userNotificationType = UserNotificationType.PAYMENT_PROOF_ACCEPTED)
                }
            }

            "access-accepted" -> {
                val eventID = data["eventID"]
                val eventName = data["eventName"]
                val eventPriceType = data["eventPriceType"]
                if (eventID != null && eventName != null && eventPriceType != null) {
                    // Only the exact value Paid picks the paid wording; any other value, including
                    // a different case, gets the free wording.
                    if (eventPriceType == "Paid") {
                        val title = getString(R.string.notification_access_accepted_paid_title)
                        val subtitle = getString(R.string.notification_access_accepted_paid_subtitle)
                        showNotification(title, "$subtitle $eventName!", eventID = eventID, userNotificationType = UserNotificationType.ACCESS_ACCEPTED)
                    } else {
                        // free event
                        val title = getString(R.string.notification_access_accepted_free_title)
                        val subtitle = getString(R.string.notification_access_accepted_free_subtitle)
                        showNotification(title, "$subtitle $eventName!", eventID = eventID, userNotificationType = UserNotificationType.ACCESS_ACCEPTED)
                    }
                }
            }

            "new-access-request" -> {
                val eventID = data["eventID"]
                val username = data["username"]
                val eventName = data["eventName"]
                if (eventID != null && eventName != null && username != null) {
                    val title = getString(R.string.notification_new_access_request_title)
                    val subtitle = getString(R.string.notification_new_access_request_subtitle1)
                    val subtitle2 = getString(R.string.notification_new_access_request_subtitle2)
                    // For username u1 and eventName Party the body reads "<subtitle> u1
                    // <subtitle2> Party.".
                    showNotification(title, "$subtitle $username $subtitle2 $eventName.", eventID = eventID, userNotificationType = UserNotificationType.NEW_ACCESS_REQUEST)
                }
            }
        }
    }

    /**
     * Callers pass only the ID their type needs; each type's branch below puts just those extras,
     * and the other arguments are ignored.
     */
    fun showNotification(title: String, message: String, userId: String? = null, eventID: String? = null, eventName: String? = null, userNotificationType: UserNotificationType) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP closes activities above an existing MainActivity and hands
            // it the Intent through onNewIntent instead of starting a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (userNotificationType == UserNotificationType.FRIEND_REQUEST) {
                putExtra("userID", userId)
                putExtra("notificationType", "friend-request")
            }
            if (userNotificationType == UserNotificationType.NEW_FRIEND) {
                putExtra("userID", userId)
                putExtra("notificationType", "friend-request-accepted")
            }
            if (userNotificationType == UserNotificationType.EVENT_INVITATION) {
                putExtra("eventID", eventID)
                putExtra("notificationType", "invitation")
            }
            if (userNotificationType == UserNotificationType.BUSINESS_EVENT) {
                putExtra("eventID", eventID)
                putExtra("eventName", eventName)
                putExtra("notificationType", "business-event")
            }
            if (userNotificationType == UserNotificationType.PERSON_EVENT_CHAT_MESSAGE) {
                putExtra("eventID", eventID)
                putExtra("notificationType", "user-event-message")
            }
            if (userNotificationType == UserNotificationType.BUSINESS_EVENT_CHAT_MESSAGE) {
                putExtra("eventID", eventID)
                putExtra("notificationType", "business-event-message")
            }
            if (userNotificationType == UserNotificationType.NEW_PAYMENT_PROOF) {
                putExtra("eventID", eventID)
                putExtra("notificationType", "new-payment-proof")
            }
            if (userNotificationType == UserNotificationType.NEW_PAYMENT_ACCEPTED) {
                putExtra("eventID", eventID)
                putExtra("notificationType", "new-payment-accepted")
            }
            if (userNotificationType == UserNotificationType.NEW_ACCESS_REQUEST) {
                putExtra("eventID", eventID)
                putExtra("notificationType", "new-access-request")
            }
            if (userNotificationType == UserNotificationType.ACCESS_ACCEPTED) {
                putExtra("eventID", eventID)
                putExtra("notificationType", "access-accepted")
            }
            if (userNotificationType == UserNotificationType.PAYMENT_PROOF_ACCEPTED) {
                putExtra("eventID", eventID)
                putExtra("notificationType", "payment-proof-accepted")
            }
            if (userNotificationType == UserNotificationType.NEW_USER_GOING_PERSON_EVENT) {
                putExtra("eventID", eventID)
                putExtra("notificationType", "new-user-personal-event")
            }
            if (userNotificationType == UserNotificationType.NEW_USER_GOING_BUSINESS_EVENT) {
                putExtra("eventID", eventID)
                putExtra("notificationType", "new-user-business-event")
            }
        }

        // Use a pending intent to launch the activity when notification is clicked
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The PendingIntent above uses request code 0 with FLAG_UPDATE_CURRENT, so all
        // notifications share one PendingIntent whose extras are replaced by the latest Intent.
        // The channel ID must match the one BthrApplication registers, or the notification is not
        // shown on Android 8 and later.
        val notificationBuilder = NotificationCompat.Builder(this, "push_notifications_channel_id")
            .setSmallIcon(R.mipmap.ic_bondi_logo)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)  // Automatically removes the notification when it is tapped
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting every notification with ID 0 makes each new one replace the one already shown.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
