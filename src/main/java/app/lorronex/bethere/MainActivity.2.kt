package app.lorronex.bethere

import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.MercadoPagoUser
import app.lorronex.bethere.model.User
import app.lorronex.bethere.model.UserNotification
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging

//global current user variable
var currentUser: User? = null
var mercadoPagoUser: MercadoPagoUser? = null
var isOpeningFromCallbackOauth: Boolean = false
var isOpeningMercadoPagoOauthFromCreateEvent: Boolean = false



const val MAPTAG = "MAPTAG"
const val SEARCHTAG = "SEARCHTAG"
const val CHATSTAG = "CHATSTAG"

var mapTabCounter = 0
var searchTabCounter = 0
var chatsTabCounter = 0
/**
 * Starts as MAPTAG, so the map tab is the initial one.
 */
var currentTabTag = MAPTAG

var currentUserFollowers: ArrayList<User> = arrayListOf<User>()
var currentUserFollowing: ArrayList<User> = arrayListOf<User>()
var userNotifications: ArrayList<UserNotification> = arrayListOf<UserNotification>()

var businessCreatedEventIDs: List<String> = arrayListOf<String>()
var hideBuyTicketBusinessIds: MutableMap<String, String> = mutableMapOf<String, String>()

var  globalGoingToEventIDs: List<String> = arrayListOf<String>()
var  currentUserFriendRequestsIDs: List<String> = arrayListOf<String>()
var  currentUserFriendsRequestedIDs: List<String> = arrayListOf<String>()
var events: List<Event> = arrayListOf<Event>()
var currentUserFriends: List<User> = arrayListOf<User>()
var  currentUserInvitedEventIDs: List<String> = arrayListOf<String>()
var  currentUserStaffEventIDs: List<String> = arrayListOf<String>()

var currentUserPaymentPendingEventIDs: List<String> = arrayListOf<String>()
var currentUserPaymentAcceptedEventIDs: List<String> = arrayListOf<String>()
var currentUserAccessPendingEventIDs: List<String> = arrayListOf<String>()
var currentUserAccessAcceptedEventIDs: List<String> = arrayListOf<String>()

var currentUserBlockedUIDs: List<String> = arrayListOf<String>()
var currentUserBlockedFromUIDs: List<String> = arrayListOf<String>()
var currentUserHiddenBusinessUIDs: List<String> = arrayListOf<String>()
var currentUserHiddenBusinessEventIDs: List<String> = arrayListOf<String>()
var currentUserReportedEventIDs: List<String> = arrayListOf<String>()

var loadedUsers: ArrayList<User> = arrayListOf<User>()

/**
 * Removes only this device's token under users/<uid>/fcmTokens. onCompletion runs once on every
 * path, including a failed token fetch.
 */
fun removeCurrentSessionFCMToken(onCompletion: () -> Unit) {
    // The uid is read before the asynchronous token fetch, so a sign-out during the fetch still
    // targets the account that was signed in.
    val user = FirebaseAuth.getInstance().currentUser
    val uid = user?.uid

    FirebaseMessaging.getInstance().token.addOnCompleteListener { tokenTask ->
        if (tokenTask.isSuccessful) {
            val token = tokenTask.result
            // With no signed-in user or a null token, the database is not touched but the caller
            // still completes.
            if (uid != null && token != null) {
                val tokenRef = FirebaseDatabase.getInstance()
                    .getReference("users")
                    .child(uid)
                    .child("fcmTokens")
                    .child(token)
                // This listener fires whether the removal succeeds or fails, so callers continue
                // either way.
                tokenRef.removeValue().addOnCompleteListener {
                    onCompletion()
                }
            } else {
                onCompletion()
            }
        } else {
            onCompletion()
        }
    }
}
