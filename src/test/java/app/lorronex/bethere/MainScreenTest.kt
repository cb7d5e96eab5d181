/*
 * Robolectric tests of the main screen. Each test starts from emptied database and auth state,
 * creates accounts with Fixtures, launches the app through AppHost as Android would, and waits on
 * the app's global session state or its views. write stores a value and waits for the write to
 * finish before the app starts. signedInStart launches the app and waits until the signed-in map
 * is ready. The tests cover session setup, signing out accounts with no user record, shared links,
 * Mercado Pago return links, back navigation and the notifications list.
 */
package app.lorronex.bethere

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.activities.login.LoginActivity
import app.lorronex.bethere.fragments.NotificationsFragment
import app.lorronex.bethere.fragments.fullevent.EventFragment
import app.lorronex.bethere.fragments.fullevent.follow
import app.lorronex.bethere.fragments.fullevent.hostedEvent
import app.lorronex.bethere.fragments.fullevent.openFromMapList
import app.lorronex.bethere.fragments.fullevent.unique
import app.lorronex.bethere.fragments.map.MapFragment
import app.lorronex.bethere.fragments.map.postEvent
import app.lorronex.bethere.model.MercadoPagoUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Runs before each test, so data written by earlier tests in the same process does not leak
     * in.
     */
    @Before fun setUp() = Fixtures.reset()

    private fun write(path: String, value: Any?) {
        val done = FirebaseDatabase.getInstance().getReference(path).setValue(value)
        // Blocks until the write completes, so the app launched afterwards reads it.
        AppHost.idleUntil { done.isComplete }
    }

    private fun signedInStart(): MainActivity {
        val main = AppHost.launch() as MainActivity
        // Ready means a signed-in currentUser and a visible bottom navigation; the assertion fails
        // if that does not happen within five seconds.
        assertTrue(AppHost.idleUntil { currentUser != null && main.findViewById<View>(R.id.nav_view).visibility == View.VISIBLE })
        return main
    }

    /** The manifest's activity for a VIEW link, started as Android would (or handed to the running one). */
    private fun viewIntent(link: String): Intent {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The !! fails the test if no manifest activity accepts the link; setClassName gives the
        // intent the component that AppHost.start needs.
        val resolved = app.packageManager.resolveActivity(intent, 0)!!
        return intent.setClassName(app, resolved.activityInfo.name)
    }

    @Test
    fun signedInStartSetsUpTheSession() {
        // Only the last account created stays signed in, so ana is the session user and bob and
        // carla exist only as records.
        val bob = Fixtures.user("bob", signIn = false)
        val carla = Fixtures.user("carla", signIn = false)
        val ana = Fixtures.user("ana")
        val now = System.currentTimeMillis()
        // Each path seeds one kind of per-user data that the session loads at start; the
        // assertions below check that each one lands in its cache.
        write("following/$ana/$bob", mapOf("timestamp" to now, "seen" to true))
        write("followers/$ana/$carla", mapOf("timestamp" to now, "seen" to false))
        write("events-hosting/$ana/ev1", mapOf("timestamp" to now, "eventPrivacyType" to "Public"))
        write("going-events/$ana/ev2", now)
        write("users-business-hidden/$ana/biz1", now)
        write("business-post-ids/biz1/ev4", now)
        write("users-blocked/$ana/$carla", now)
        write("posts-reported/$ana/ev3", now)
        write("hide-buy-ticket-users/biz9", true)
        // A stale value, so the last assertion proves that the start replaces it.
        mercadoPagoUser = MercadoPagoUser("Ana Old", "old@example.com")

        val main = signedInStart()
        assertEquals(ana, currentUser!!.uid)
        assertTrue(main.supportFragmentManager.fragments.any { it is MapFragment })
        // the managers' caches live as long as the process (a logout clears them), so other tests' users may be in them too
        assertTrue(AppHost.idleUntil { bob in currentUserFollowingUserIDs && carla in currentUserFollowerUIDs })
        assertTrue(AppHost.idleUntil { currentUserEventHostingEventIDs == listOf("ev1") && "ev2" in globalGoingToEventIDs })
        assertTrue(AppHost.idleUntil { currentUserReportedEventIDs == listOf("ev3") })
        // Hidden businesses expand to the events they posted: hiding biz1 yields its post ev4.
        assertEquals(listOf("ev4"), currentUserHiddenBusinessEventIDs)
        assertEquals(listOf(carla), currentUserBlockedUIDs)
        assertTrue(hideBuyTicketBusinessIds.containsKey("biz9"))
        assertTrue(AppHost.idleUntil { mercadoPagoUser == null }) // getMercadoPagoAccountDetails: not connected
    }

    @Test
    fun signedInAccountWithoutAUserRecordIsSignedOutToLogin() {
        // An auth account with a verified email but no users/<uid> record.
        val created = FirebaseAuth.getInstance().createUserWithEmailAndPassword("ghost@example.com", "secret123")
        AppHost.idleUntil { created.isComplete }
        FirebaseAuth.markEmailVerified("ghost@example.com")
        val shown = AppHost.launch()
        assertTrue(AppHost.idleUntil { FirebaseAuth.getInstance().currentUser == null })
        // follow starts whatever the app asked for after signing out; the activity on top must be
        // the login screen.
        assertTrue(AppHost.follow(shown) is LoginActivity)
        assertNull(currentUser)
    }

    @Test
    fun sharedEventLinkOpensTheEventPage() {
        val bob = Fixtures.user("bob", signIn = false)
        val id = postEvent(bob, "Rooftop party")
        Fixtures.user("ana")
        // The link host comes from a string resource, so the test follows whatever host the app is
        // built with.
        val host = RuntimeEnvironment.getApplication().getString(R.string.app_link_host)
        val main = AppHost.start(viewIntent("https://$host/event/$id")) as MainActivity
        assertTrue(AppHost.idleUntil { main.supportFragmentManager.fragments.any { it is EventFragment } })
        // single also checks that exactly one event page was opened.
        assertEquals("Rooftop party", main.supportFragmentManager.fragments.filterIsInstance<EventFragment>().single().event.eventName)
    }

    @Test
    fun mercadoPagoReturnLinksReachTheRunningApp() {
        Fixtures.user("ana")
        signedInStart()
        @Suppress("UNCHECKED_CAST")
        val controller = AppHost.controllers.last() as ActivityController<MainActivity>
        // Cleared first, so the assertion proves that the new intent set it.
        isOpeningFromCallbackOauth = false
        // newIntent hands the link to the running MainActivity instead of starting another one.
        controller.newIntent(viewIntent("bthr://oauth-response?status=success&state=ana"))
        assertTrue(isOpeningFromCallbackOauth)

        controller.newIntent(viewIntent("bthr://payment-status/failure"))
        AppHost.idle()
        // A failure status must leave an alert dialog showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true)
    }

    @Test
    fun backClosesAScreenAndAtTheMapsRootAsksBeforeExiting() {
        val bob = Fixtures.user("bob", signIn = false)
        // ana, signed in, follows bob, who hosts the event opened from the map list by its unique
        // name.
        follow(Fixtures.user("ana"), bob)
        val name = unique("Rooftop party").also { hostedEvent(bob, it) }
        val (main, _) = openFromMapList(name)
        // The first Back closes the event page and returns to the map.
        main.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        assertTrue(main.supportFragmentManager.fragments.none { it is EventFragment })
        assertTrue(main.mapFragment!!.isVisible)

        // At the map root the second Back only shows the exit toast; a third Back finishes the
        // activity, with no idling needed in between.
        main.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        assertEquals(main.getString(R.string.press_back_exit_app), ShadowToast.getTextOfLatestToast())
        assertTrue(main.mapFragment!!.isVisible && !main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun invitationsAndFollowersShowInTheNotificationsList() {
        val bob = Fixtures.user("bob", signIn = false)
        val carla = Fixtures.user("carla", signIn = false)
        val ana = Fixtures.user("ana")
        // Two private invitations from bob plus one new follower make the three notifications
        // awaited below.
        for (name in listOf("Dinner at Bob's", "Lunch at Bob's")) {
            val id = postEvent(bob, name, privacy = "Private")
            write("invited-events/$ana/$id", mapOf("timestamp" to System.currentTimeMillis(), "userInvited" to bob, "seen" to false))
        }
        write("followers/$ana/$carla", mapOf("timestamp" to System.currentTimeMillis(), "seen" to false))

        val main = signedInStart()
        assertTrue(AppHost.idleUntil { userNotifications.size == 3 })
        main.mapFragment!!.requireView().findViewById<View>(R.id.notifications_button_MapFragment).performClick()
        AppHost.idle()
        val list = main.supportFragmentManager.fragments.filterIsInstance<NotificationsFragment>().single()
            .requireView().findViewById<RecyclerView>(R.id.recycler_view_NotificationsFragment)
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView bind rows, so
        // their titles can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Rows without a title view are skipped; containsAll ignores order, and the list of titles
        // found is the failure message.
        val titles = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.notificationTitle)?.text?.toString() }
        assertTrue(titles.toString(), titles.containsAll(listOf("bob invited you to Dinner at Bob's", "bob invited you to Lunch at Bob's",
            "You are now connected with carla")))
    }
}
