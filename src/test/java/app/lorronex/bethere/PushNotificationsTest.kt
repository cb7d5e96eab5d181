/*
 * Robolectric tests of push messages. Each test builds the app's messaging service, hands it a
 * data message and checks the single notification it shows. It then starts the notification's tap
 * intent through AppHost and checks which screen opened. deliver does the delivery and returns the
 * tap intent, tap starts it and idles, opened reads the event id shown by a named fragment, and
 * post writes an event record directly. Accounts come from Fixtures after a reset, with the last
 * one created signed in; ignored and replaced messages and the storing and removal of FCM tokens
 * are covered too.
 */
package app.lorronex.bethere

import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.fragments.profile.ProfileFragment
import app.lorronex.bethere.model.Event
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    @Before fun setUp() = Fixtures.reset()

    /** The host hands the app's service a data message; returns the shown notification's tap intent. */
    private fun deliver(vararg data: Pair<String, String>): Intent {
        // A fresh service per call; the notification is read right after onMessageReceived
        // returns, with no idling.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(bundleOf(*data)))
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // single fails the test unless exactly one notification is showing; its channel must exist
        // and its small icon must be the app's logo.
        val shown = shadowOf(manager).allNotifications.single()
        assertNotNull(manager.getNotificationChannel(shown.channelId))
        assertEquals(R.mipmap.ic_bondi_logo, shown.smallIcon.resId)
        // The PendingIntent's saved intent is what a tap would start.
        return shadowOf(shown.contentIntent).savedIntent
    }

    /** Android starts the tapped intent's activity. */
    private fun tap(intent: Intent): FragmentActivity {
        val activity = AppHost.start(intent) as FragmentActivity
        // Two seconds of idling let the started activity settle and add its screens before the
        // test reads them.
        AppHost.idle(2000)
        return activity
    }

    /** The event shown by the topmost overlay of that class, if any. */
    private fun opened(activity: FragmentActivity, screen: String): String? =
        activity.supportFragmentManager.fragments.lastOrNull { it.javaClass.simpleName == screen }
            ?.let { (it.requireArguments().getSerializable("event") as Event).eventID }

    private fun post(host: String, id: String, path: String = "user-posts", extra: Map<String, Any> = emptyMap()) {
        val now = System.currentTimeMillis()
        // Starts an hour from now and ends two hours from now, e.g. now = 0 gives 3,600,000 and
        // 7,200,000 ms; extra entries are merged last, so they override defaults that have the
        // same key.
        val post = hashMapOf<String, Any>(
            "timestamp" to now, "eventPrivacyType" to "Public", "eventHosts" to mapOf(host to mapOf("accepted" to true, "isMainHost" to true)),
            "startTimestamp" to now + 3600_000, "endTimestamp" to now + 7200_000, "eventName" to "Party", "coverBackgroundType" to "Color",
        ) + extra
        // Written through the root with a path key, so it lands at <path>/<id> without replacing
        // other events there.
        val written = FirebaseDatabase.getInstance().reference.updateChildren(mapOf("$path/$id" to post))
        AppHost.idleUntil { written.isComplete }
    }

    @Test
    fun chatMessageOpensTheEventChat() {
        // The host is created signed out; the guest, created last, is the signed-in user who
        // receives the message.
        val host = Fixtures.user("hosty", signIn = false)
        post(host, "ev1")
        Fixtures.user("guest")
        val intent = deliver("notificationType" to "user-event-message", "eventID" to "ev1", "fromUserID" to host,
            "messageID" to "m1", "messageText" to "hi", "fromUsername" to "hosty", "eventName" to "Party")
        val activity = tap(intent)
        // The chat screen must show the event the message was about.
        assertEquals("ev1", opened(activity, "ChatLogFragment"))
    }

    @Test
    fun ticketAcceptedOpensTheTicket() {
        val host = Fixtures.user("hosty", signIn = false)
        // Stored under business-posts, unlike the other events here, with paid ticket management.
        post(host, "ev2", "business-posts", mapOf("eventType" to "Business", "eventPriceType" to "Paid", "needsTicketManagement" to true))
        Fixtures.user("guest")
        val activity = tap(deliver("notificationType" to "payment-proof-accepted", "eventID" to "ev2", "eventName" to "Party"))
        assertEquals("ev2", opened(activity, "TicketFragment"))
    }

    @Test
    fun paymentProofOpensThePendingAttendees() {
        // The host stays signed in: this message is received by the organiser, whose screen lists
        // the pending attendees.
        val host = Fixtures.user("hosty")
        post(host, "ev3", extra = mapOf("eventPriceType" to "Paid", "needsTicketManagement" to true, "accessControlType" to "Manual"))
        val activity = tap(deliver("notificationType" to "new-payment-proof", "eventID" to "ev3", "eventName" to "Party", "username" to "guest"))
        assertEquals("ev3", opened(activity, "VerifyPaymentFragment"))
    }

    @Test
    fun invitationPutsTheEventOnTheMap() {
        val host = Fixtures.user("hosty", signIn = false)
        post(host, "ev4")
        Fixtures.user("guest")
        val main = tap(deliver("notificationType" to "invitation", "eventID" to "ev4", "eventName" to "Party"))
        // The tapped invitation adds the event to the app's global events list.
        assertTrue(events.any { it.eventID == "ev4" })
        // The map's carousel now carries the invited event.
        assertEquals(1, main.findViewById<RecyclerView>(R.id.eventCarousel_recyclerView_HomeMapKitFragment).adapter!!.itemCount)
    }

    @Test
    fun businessEventWithoutAnInterestLeavesItOutOfTheText() {
        // No user is signed in and no interest is sent; the text is two string resources and the
        // event name joined by spaces, e.g. "<message1> <message2> Party".
        val intent = deliver("notificationType" to "business-event", "eventID" to "ev5", "eventName" to "Party")
        assertEquals("ev5", intent.getStringExtra("eventID"))
        val app = RuntimeEnvironment.getApplication()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val text = shown.extras.getCharSequence("android.text").toString()
        assertEquals("${app.getString(R.string.business_event_notification_message1)} " +
            "${app.getString(R.string.business_event_notification_message2)} Party", text)
    }

    @Test
    fun friendRequestOpensTheSendersProfileInTheRunningApp() {
        val friend = Fixtures.user("frienda", signIn = false)
        Fixtures.user("me")
        // The app is launched first, so the tap goes to the running MainActivity.
        val main = AppHost.launch() as MainActivity
        AppHost.idle(1000)
        val intent = deliver("notificationType" to "friend-request", "userID" to friend, "username" to "frienda")
        // MainActivity is on top and the intent is SINGLE_TOP: Android hands it to onNewIntent.
        @Suppress("UNCHECKED_CAST")
        (AppHost.controllers.last() as ActivityController<MainActivity>).newIntent(intent)
        // Waits until a profile has a view, then reads the username that the last one shows.
        assertTrue(AppHost.idleUntil { main.supportFragmentManager.fragments.any { it is ProfileFragment && it.view != null } })
        val profile = main.supportFragmentManager.fragments.last { it is ProfileFragment }
        assertEquals("frienda", profile.requireView().findViewById<TextView>(R.id.username_textView_ProfileFragment).text.toString())
    }

    @Test
    fun messagesMissingFieldsShowNothingAndEachNewOneReplacesTheLast() {
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // None of these four is shown: the first lacks a type, the second has an unknown one, the
        // invitation lacks eventName, and the friend-request-accepted message carries only a
        // userID.
        service.onMessageReceived(RemoteMessage(bundleOf("eventID" to "e")))
        service.onMessageReceived(RemoteMessage(bundleOf("notificationType" to "unknown", "eventID" to "e")))
        service.onMessageReceived(RemoteMessage(bundleOf("notificationType" to "invitation", "eventID" to "e")))
        service.onMessageReceived(RemoteMessage(bundleOf("notificationType" to "friend-request-accepted", "userID" to "u")))
        assertEquals(0, manager.size())
        // A Mercado Pago proof is already a payment: it reads and taps as "new-payment-accepted".
        service.onMessageReceived(RemoteMessage(bundleOf("notificationType" to "new-payment-proof", "eventID" to "e",
            "eventName" to "Party", "username" to "ana", "isMercadoPagoPayment" to "true")))
        assertEquals("new-payment-accepted", shadowOf(manager.allNotifications.single().contentIntent).savedIntent.getStringExtra("notificationType"))
        // This message replaces the one already shown instead of adding a second; the single below
        // would fail with two.
        service.onMessageReceived(RemoteMessage(bundleOf("notificationType" to "access-accepted", "eventID" to "e",
            "eventName" to "Party", "eventPriceType" to "Free")))
        val shown = manager.allNotifications.single()
        // A free access-accepted message takes the free title and keeps its type in the tap
        // intent.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.notification_access_accepted_free_title),
            shown.extras.getString("android.title"))
        assertEquals("access-accepted", shadowOf(shown.contentIntent).savedIntent.getStringExtra("notificationType"))
    }

    @Test
    fun fcmTokenIsStoredAtStartAndOnRefreshAndRemovedAtLogOut() {
        val uid = Fixtures.user("me")
        // The token this device has before the app starts, waited for so that result is set.
        val token = FirebaseMessaging.getInstance().token.also { t -> AppHost.idleUntil { t.isComplete } }.result
        val main = AppHost.launch() as MainActivity
        // Launching stores the current token under users/<uid>/fcmTokens.
        assertTrue(AppHost.idleUntil { tokens(uid) == setOf(token) })
        // The map asks for the notification permission once signed in.
        assertEquals(1001, shadowOf(main).lastRequestedPermission.requestCode)

        // A refreshed token is added next to the first one rather than replacing it.
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onNewToken("refreshed")
        assertTrue(AppHost.idleUntil { tokens(uid) == setOf(token, "refreshed") })

        // Logs out through the UI: the profile photo on the map, then the more button on the
        // profile, then the log-out row in the bottom sheet dialog.
        main.findViewById<View>(R.id.profilePhoto_imageView_MapFragment).performClick()
        AppHost.idle()
        main.supportFragmentManager.fragments.last { it is ProfileFragment }.requireView()
            .findViewById<View>(R.id.more_button_ProfileFragment).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.logOut_textView_currentMoreOptionsBottomSheet_UserProfileFragment).performClick()
        // After logging out, only the token from the start is gone; "refreshed" stays.
        assertTrue(AppHost.idleUntil { tokens(uid) == setOf("refreshed") })
    }

    private fun tokens(uid: String): Set<String> {
        // Reads the stored token keys once; result is read after waiting and throws if the read
        // has not completed.
        val read = FirebaseDatabase.getInstance().reference.child("users").child(uid).child("fcmTokens").get()
        AppHost.idleUntil { read.isComplete }
        return read.result.children.map { it.key!! }.toSet()
    }
}
