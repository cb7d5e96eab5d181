/*
 * Drives the event page, EventFragment, for guests and hosts: showing an event, going and not
 * going, inviting friends, accepting invitation requests, requesting access, host stats with CSV
 * export, and report, share and directions. Events are seeded with hostedEvent. The page is then
 * reached through the map's list view, which needs the user to follow the host, or through the
 * Chats tab, which needs the user to host or go. Each test runs freshStart and then
 * Fixtures.reset, and gives its event a unique name so an event cached by an earlier test cannot
 * pass for it.
 */
package app.lorronex.bethere.fragments.fullevent

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.managers.*
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Event names are made unique per run: the managers' LiveData hand a new activity the last event of an earlier test. */
var eventCount = 0
/**
 * The counter goes up before use: with a count of 0, unique("Asado") returns "Asado 1", and the
 * next call on any name gets 2.
 */
fun unique(name: String) = "$name ${++eventCount}"

/** An event as CreateBusinessEventPreviewActivity.savePostToDatabase writes it, with the post fields in [extra]. */
fun hostedEvent(host: String, name: String, privacy: String = "Public", ticketed: Boolean = false, extra: Map<String, Any> = emptyMap(), going: List<String> = emptyList()): String {
    val db = FirebaseDatabase.getInstance().reference
    val now = System.currentTimeMillis()
    val ref = db.child("user-posts").push()
    val id = ref.key!!
    // extra is added after the base map, so its keys replace base values. Start is 86_400_000
    // ahead and end 90_000_000 ahead, so the event lasts one hour, starting a day from now.
    val post = hashMapOf<String, Any>("timestamp" to now, "postedFrom" to "Android", "eventPrivacyType" to privacy,
        "needsTicketManagement" to ticketed, "coverBackgroundType" to "SolidColor",
        "eventHosts" to mapOf(host to mapOf("accepted" to true, "isMainHost" to true)),
        "startTimestamp" to now + 86_400_000L, "endTimestamp" to now + 90_000_000L, "addressType" to "Street",
        "streetAddress" to "Av. Italia 1200, Providencia, Chile", "eventName" to name, "description" to "Bring friends",
        "isEventNameChecked" to true, "isStartTimeDateChecked" to true, "isLocationChecked" to true) + extra
    ref.updateChildren(post)
    // The hosting entry repeats the privacy type next to its timestamp.
    db.child("events-hosting").child(host).child(id).updateChildren(mapOf("timestamp" to now, "eventPrivacyType" to privacy))
    // Only public events get the public copy, which holds the full post, extra included.
    if (privacy == "Public") db.child("user-posts-public").child(id).updateChildren(post)
    // Participants may post only in non-public events: Public gives false, Private gives true.
    db.child("chat-settings").child(id).updateChildren(mapOf("participantsSettings" to mapOf("canSendMessages" to (privacy != "Public"))))
    // The host is made going only for ticketed events. Unticketed tests that need the host in
    // Chats list the host in going themselves, as the private-event tests do.
    for (uid in (if (ticketed) listOf(host) else emptyList()) + going) {
        db.child("going-events").child(uid).updateChildren(mapOf(id to now))
        db.child("going-users").child(id).updateChildren(mapOf(uid to now))
    }
    AppHost.idle(50)
    return id
}

fun follow(me: String, other: String) {
    // setValue at the exact path replaces anything already there; the task is awaited.
    val t = FirebaseDatabase.getInstance().getReference("following/$me/$other").setValue(mapOf("timestamp" to System.currentTimeMillis(), "seen" to true))
    AppHost.idleUntil { t.isComplete }
}

/**
 * A missing path gives a snapshot whose value is null, which the tests use to check that a node
 * was removed.
 */
fun read(path: String): Any? {
    val t = FirebaseDatabase.getInstance().getReference(path).get()
    AppHost.idleUntil { t.isComplete }
    return (t.result as DataSnapshot).value
}

/**
 * The same layout pass as the chats helper: exactly 1080 by 1920, then the holder at position i,
 * which must lie inside that area.
 */
fun laidOut(list: RecyclerView, i: Int): View {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return list.findViewHolderForAdapterPosition(i)!!.itemView
}

/** The app started signed in; the map's list view shows [name] (an event of a followed host); tapping it opens its page. */
fun openFromMapList(name: String): Pair<MainActivity, EventFragment> {
    val main = AppHost.launch() as MainActivity
    AppHost.idleUntil { currentUser != null && main.findViewById<View>(R.id.nav_view).visibility == View.VISIBLE }
    val map = main.mapFragment!!
    // The map fragment is switched from its map view to its list.
    map.requireView().findViewById<View>(R.id.listViewButton_linearLayout_MapFragment).performClick()
    val list = map.requireView().findViewById<RecyclerView>(R.id.events_recyclerView_MapFragment)
    // Searches adapter positions from 1 upward, laying out each one and matching the cell's event
    // name; position 0 is not searched.
    fun row(): View? = (1 until (list.adapter?.itemCount ?: 0)).map { laidOut(list, it) }
        .firstOrNull { it.findViewById<TextView>(R.id.eventName_textView_UpcomingEventCell)?.text?.toString() == name }
    // The list fills from listeners, so the search is retried within a 20000 limit.
    assertTrue(AppHost.idleUntil(20000) { row() != null })
    row()!!.performClick()
    AppHost.idle()
    val page = main.supportFragmentManager.fragments.filterIsInstance<EventFragment>().single()
    // The page must be for the named event, not one cached from an earlier test.
    assertEquals(name, page.event.eventName)
    return main to page
}

/**
 * Returns the last matching fragment, the one added most recently.
 */
fun <T> top(main: MainActivity, cls: Class<T>): T = main.supportFragmentManager.fragments.filterIsInstance(cls).last()

/** The app started signed in, on the chats tab; tapping the event's row opens its page (as a host or guest of it). */
fun openFromChats(name: String): Pair<MainActivity, EventFragment> {
    val main = AppHost.launch() as MainActivity
    AppHost.idleUntil { currentUser != null && main.findViewById<View>(R.id.nav_view).visibility == View.VISIBLE }
    AppHost.idle(500)
    main.findViewById<View>(R.id.navigation_chats).performClick()
    AppHost.idleUntil { main.chatsFragment?.view != null }
    val chats = main.chatsFragment!!
    // Waits, within a 20000 limit, for a chat with that name. This also keeps indexOfFirst below
    // from returning -1.
    assertTrue(AppHost.idleUntil(20000) { chats.eventChats.any { it.eventName == name } })
    AppHost.idle(300)
    val list = chats.requireView().findViewById<RecyclerView>(R.id.recyclerView_ChatsFragment)
    // Lays out the row at the chat's index in eventChats, which takes the list's row order to
    // match that collection.
    laidOut(list, chats.eventChats.indexOfFirst { it.eventName == name }).performClick()
    AppHost.idle()
    val page = top(main, EventFragment::class.java)
    assertEquals(name, page.event.eventName)
    return main to page
}

/**
 * What a new process starts from: the managers stopped as the app's sign-out does (ProfileFragment.signOutOfFirebase),
 * then the earlier tests' activities closed, so their caches and observers don't feed this test.
 */
fun freshStart() {
    // Each stop runs inside runCatching, so a manager that fails to stop does not keep the rest
    // from stopping.
    listOf<() -> Unit>(FollowersManager::stopListening, FollowingManager::stopListening, PaymentPendingManager::stopListening,
        PaymentAcceptedManager::stopListening, AccessPendingManager::stopListening, AccessAcceptedManager::stopListening,
        EventsGoingManager::stopListening, EventsInvitedManager::stopListening, EventsHostingManager::stopListening,
        EventsStaffManager::stopListening).forEach { runCatching(it) }
    // Managers are stopped before the activities are torn down, with a short idle between.
    AppHost.idle(100)
    // Each controller is paused, stopped and destroyed, and a failure on one is swallowed.
    // Clearing the list then leaves the next test with no controllers.
    AppHost.controllers.forEach { runCatching { it.pause().stop().destroy() } }
    AppHost.controllers.clear()
}

/**
 * The going button's label, which the going and access tests compare with string resources.
 */
fun goingButton(page: EventFragment): TextView = page.requireView().findViewById(R.id.going_button_textView_EventFragment)

@RunWith(RobolectricTestRunner::class)
class EventPageTest {
    @Before fun setUp() {
        // freshStart runs before Fixtures.reset, so the last test's listeners are gone before the
        // data is reset.
        freshStart()
        Fixtures.reset()
    }

    @Test
    fun eventPageShowsTheEvent() {
        val host = Fixtures.user("hugo", signIn = false)
        val me = Fixtures.user("mia")
        val name = unique("Terraza Sunset")
        hostedEvent(host, name)
        // Following the host is what puts the event in the map's list.
        follow(me, host)
        val (_, page) = openFromMapList(name)
        val v = page.requireView()
        assertEquals(name, v.findViewById<TextView>(R.id.eventName_textView_EventFragment).text.toString())
        assertEquals("hugo", v.findViewById<TextView>(R.id.hostUsername_textView_EventFragment).text.toString())
        assertEquals("Bring friends", v.findViewById<TextView>(R.id.description_textView_EventFragment).text.toString())
        // The non-host viewer sees the going button.
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.going_button_linearLayout_EventFragment).visibility)
    }

    @Test
    fun goingThenNotGoing() {
        val host = Fixtures.user("hugo", signIn = false)
        val me = Fixtures.user("mia")
        val name = unique("Asado")
        val ev = hostedEvent(host, name)
        follow(me, host)
        val (main, page) = openFromMapList(name)
        val button = page.requireView().findViewById<View>(R.id.going_button_linearLayout_EventFragment)
        // The first tap writes the user as going on both sides and the label becomes the going
        // text. The second tap removes both entries and the label returns to the join text.
        button.performClick()
        assertTrue(AppHost.idleUntil { read("going-users/$ev/$me") != null && read("going-events/$me/$ev") != null })
        AppHost.idle()
        assertEquals(main.getString(R.string.EventFragment_going), goingButton(page).text.toString())
        button.performClick()
        assertTrue(AppHost.idleUntil { read("going-users/$ev/$me") == null && read("going-events/$me/$ev") == null })
        AppHost.idle()
        assertEquals(main.getString(R.string.EventFragment_join), goingButton(page).text.toString())
    }

    @Test
    fun inviteFriendsToAPrivateEvent() {
        val host = Fixtures.user("hugo", signIn = false)
        val gus = Fixtures.user("gus", signIn = false)
        val bea = Fixtures.user("bea", signIn = false)
        val fran = Fixtures.user("fran", signIn = false)
        val me = Fixtures.user("mia")
        // This user follows only one account, so the invite list is expected to hold exactly one
        // candidate.
        follow(me, fran)
        val name = unique("Cena privada")
        // Private, with the host, one guest and this user going. For an unticketed event,
        // hostedEvent adds nobody as going on its own.
        val ev = hostedEvent(host, name, privacy = "Private", going = listOf(host, gus, me))
        // another guest's request, which saving mine keeps
        val now = System.currentTimeMillis()
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf(
            "requested-invited-users/$ev/$bea/userWhoInvited/$gus" to now, "requested-invited-users/$ev/$bea/seen" to false,
            "requested-invited-users-from-user/$gus/$ev/$bea" to now))
        val (main, page) = openFromChats(name)
        // Friends load asynchronously, so the invite screen is opened only after the followed user
        // is among them.
        assertTrue(AppHost.idleUntil { app.lorronex.bethere.currentUserFriends.any { it.uid == fran } })
        page.requireView().findViewById<View>(R.id.invite_friends_button_FullEventFragment).performClick()
        AppHost.idle()
        val invite = top(main, InviteFriendsFragment::class.java)
        val list = invite.requireView().findViewById<RecyclerView>(R.id.searchResults_recyclerView_InviteFriendsFragment)
        AppHost.idleUntil { (list.adapter?.itemCount ?: 0) == 1 }
        // If the count is off, the message lists the loaded friends' usernames.
        assertEquals("friends " + app.lorronex.bethere.currentUserFriends.map { it.username }, 1, list.adapter?.itemCount)
        laidOut(list, 0).findViewById<View>(R.id.request_button_textView_UserRequestCell).performClick()
        invite.requireView().findViewById<View>(R.id.done_textView_InviteFriendsFragment).performClick()
        // Saving writes the request under the invited user, with this user as inviter, plus a copy
        // keyed by this user.
        assertTrue(AppHost.idleUntil { read("requested-invited-users/$ev/$fran/userWhoInvited/$me") != null })
        assertTrue(read("requested-invited-users-from-user/$me/$ev/$fran") != null)
        // The other guest's request still holds the time it was seeded with, so saving this one
        // did not overwrite that node.
        assertEquals(now, read("requested-invited-users/$ev/$bea/userWhoInvited/$gus"))
    }

    @Test
    fun hostAcceptsAnInvitationRequestInParticipants() {
        val guest = Fixtures.user("gus", signIn = false)
        val fran = Fixtures.user("fran", signIn = false)
        val me = Fixtures.user("hugo")
        val name = unique("Cumple")
        // Private, with the host and one guest going, so the guest count starts at 2.
        val ev = hostedEvent(me, name, privacy = "Private", going = listOf(me, guest))
        val now = System.currentTimeMillis()
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf(
            "requested-invited-users/$ev/$fran/userWhoInvited/$guest" to now, "requested-invited-users/$ev/$fran/seen" to false,
            "requested-invited-users-from-user/$guest/$ev/$fran" to now))
        val (main, page) = openFromChats(name)
        // Waits for the guest count to begin with 2 before opening the guests section.
        AppHost.idleUntil { page.requireView().findViewById<TextView>(R.id.guests_textView_EventFragment).text.startsWith("2") }
        page.requireView().findViewById<View>(R.id.linearLayout_guests_EventFragment).performClick()
        AppHost.idle()
        val participants = top(main, ParticipantsFragment::class.java)
        participants.requireView().findViewById<View>(R.id.requests_button_ParticipantsFragment).performClick()
        // Opening requests shows the single seeded request.
        assertTrue(AppHost.idleUntil { participants.requestedUsers.size == 1 })
        val requests = participants.requireView().findViewById<RecyclerView>(R.id.requests_RecyclerView_ParticipantsFragment)
        AppHost.idle()
        laidOut(requests, 0).findViewById<View>(R.id.accept_textView_ParticipantsRequestCell).performClick()
        // Accepting writes the invitation on both sides, with this host as inviter, and removes
        // the request from both places it was stored.
        assertTrue(AppHost.idleUntil { read("invited-users/$ev/$fran") != null && read("invited-events/$fran/$ev/userInvited") == me })
        assertEquals(null, read("requested-invited-users/$ev/$fran"))
        assertEquals(null, read("requested-invited-users-from-user/$guest/$ev/$fran"))
    }

    @Test
    fun requestAccessToAManualEvent() {
        // The event is given Manual access control; the helper returns the activity, the page and
        // the event id.
        val (main, page, ev) = tapTicketButton(mapOf("accessControlType" to "Manual"))
        val me = currentUser!!.uid
        // The tap must record an access request on both the event side and the user side.
        assertTrue(AppHost.idleUntil { read("access-requested-users/$ev/$me") != null && read("access-requested-events/$me/$ev") != null })
        AppHost.idle()
        assertEquals(main.getString(R.string.EventFragment_accessRequested), goingButton(page).text.toString())
    }

    @Test
    fun hostSeesStatsAndExportsCsv() {
        val gus = Fixtures.user("gus", name = "Gus", genderType = "Man", signIn = false)
        val bea = Fixtures.user("bea", name = "Bea", signIn = false)
        val me = Fixtures.user("hugo")
        val name = unique("Fiesta")
        // Ticketed, so the host is added as going next to the two guests. That makes three going
        // entries, matching the donut's expected counts of 2 and 1.
        val ev = hostedEvent(me, name, ticketed = true, extra = survey, going = listOf(gus, bea))
        // One answer set and one check-in, both for the first guest, with the host recorded as
        // checking in.
        FirebaseDatabase.getInstance().reference.updateChildren(mapOf(
            "event-survey-answers/$ev/$gus" to mapOf("1" to "@gus", "2" to "Wine"),
            "checkedin-users/$ev/$gus" to mapOf("checkedInBy" to me, "timestamp" to System.currentTimeMillis())))
        val (main, page) = openFromChats(name)
        val v = page.requireView()
        val donut = v.findViewById<app.lorronex.bethere.charts.DonutChartView>(R.id.gender_donutChartView_EventFragment)
        assertTrue(AppHost.idleUntil { donut.data.size == 2 })
        assertEquals(listOf(2f, 1f), donut.data.map { it.value }.sortedDescending())
        v.findViewById<View>(R.id.exportCsv_button_EventFragment).performClick()
        // The export starts an activity whose intent carries the share intent in EXTRA_INTENT, the
        // shape of a chooser; the CSV is that share intent's EXTRA_TEXT.
        assertTrue(AppHost.idleUntil { org.robolectric.Shadows.shadowOf(main).peekNextStartedActivity() != null })
        val share = org.robolectric.Shadows.shadowOf(main).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        val csv = share.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.lines()
        // Four lines are expected. The header names the survey questions, and the second guest's
        // row comes before the first's.
        assertEquals(4, csv.size)
        assertTrue(csv[0], csv[0].contains("Your instagram?") && csv[0].contains("Drink"))
        assertTrue(csv[1], csv[1].startsWith("\"Bea\",\"bea\""))
        // The first guest's row holds name, username, email and both answers, and ends with the
        // username of the host who checked them in.
        assertTrue(csv[2], csv[2].startsWith("\"Gus\",\"gus\",\"gus@example.com\",\"@gus\",\"Wine\"") && csv[2].endsWith(",\"hugo\""))
        // the text question's answers open in SurveyTextAnswersFragment
        val questions = v.findViewById<android.widget.LinearLayout>(R.id.surveyQuestions_linearLayout_EventFragment)
        assertTrue(AppHost.idleUntil { questions.childCount > 0 })
        // The first survey question is the text question; its answers open in their own fragment,
        // holding the one answer given.
        questions.getChildAt(0).performClick()
        AppHost.idle()
        val texts = main.supportFragmentManager.fragments.filterIsInstance<SurveyTextAnswersFragment>().single().requireView()
        assertEquals("Your instagram?", texts.findViewById<android.widget.TextView>(R.id.questionTitle_textView_SurveyTextAnswersFragment).text.toString())
        assertEquals(1, texts.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.textAnswers_RecyclerView_SurveyTextAnswersFragment).adapter!!.itemCount)
    }

    @Test
    fun reportShareAndDirections() {
        val host = Fixtures.user("hugo", signIn = false)
        val me = Fixtures.user("mia")
        val name = unique("Feria")
        val ev = hostedEvent(host, name, extra = mapOf("streetLatitude" to -33.43, "streetLongitude" to -70.61))
        follow(me, host)
        val (main, page) = openFromMapList(name)
        val v = page.requireView()
        v.findViewById<View>(R.id.report_button_EventFragment).performClick()
        // Picks the dialog item at index 4, which must store the scam reason.
        org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
        assertTrue(AppHost.idleUntil { read("posts-reported/$me/$ev") != null })
        assertEquals(main.getString(R.string.report_reason_scam), (read("posts-reported/$me/$ev") as Map<*, *>)["reason"])
        // The report is also kept in the in-memory set of reported event ids.
        assertTrue(app.lorronex.bethere.currentUserReportedEventIDs.contains(ev))
        val shadow = org.robolectric.Shadows.shadowOf(main)
        // nextStartedActivity hands out started intents in order, so the share intent is read
        // before the directions one.
        v.findViewById<View>(R.id.share_button_EventFragment).performClick()
        val share = shadow.nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        // The shared text is an https link built from the app-link host and the event id.
        assertEquals("https://${main.getString(R.string.app_link_host)}/event/$ev", share.getStringExtra(android.content.Intent.EXTRA_TEXT))
        v.findViewById<View>(R.id.directions_button_EventFragment).performClick()
        // Directions use a geo URI with the stored latitude and longitude, and the encoded street
        // address as the query.
        assertEquals("geo:-33.43,-70.61?q=" + android.net.Uri.encode("Av. Italia 1200, Providencia, Chile"), shadow.nextStartedActivity.data.toString())
    }
}
