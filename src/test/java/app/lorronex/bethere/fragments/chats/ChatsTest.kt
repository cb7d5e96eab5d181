/*
 * Exercises the Chats tab: which events get a chat row, sending and reading messages, who may
 * post, chat settings, and the screens a row opens. Top-level helpers seed personal events and
 * messages straight into the database, start the app on the Chats tab, lay out the list and open a
 * chat log. Tests combine them and then poll with AppHost.idleUntil until listeners have
 * delivered. To read as another user, a test calls Fixtures.newDevice and signInAs and then opens
 * the Chats tab again.
 */
package app.lorronex.bethere.fragments.chats

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.fragments.fullevent.EventFragment
import app.lorronex.bethere.fragments.business.VerifyPaymentFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A person's event as CreateEventPreviewActivity.savePostToDatabase writes it; [going] are added as the going flow does. */
fun personalEvent(host: String, name: String, going: List<String> = emptyList(), startsIn: Long = 3_600_000L,
                  extra: Map<String, Any> = emptyMap()): String {
    // The key comes from push, so each call makes a new event. None of the writes are awaited; the
    // short idle before returning gives them time to land.
    val db = FirebaseDatabase.getInstance().reference
    val now = System.currentTimeMillis()
    val ref = db.child("user-posts").push()
    val id = ref.key!!
    // extra is added last with Map plus, so any of its keys replaces the base field of the same
    // name.
    ref.updateChildren(mapOf("timestamp" to now, "coverBackgroundType" to "SolidColor", "eventHostUID" to host,
        "startTimestamp" to now + startsIn, "endTimestamp" to now + startsIn + 7_200_000L, "addressType" to "Street",
        "eventName" to name, "description" to "", "isEventNameChecked" to true,
        "isStartTimeDateChecked" to true, "isLocationChecked" to true) + extra)
    // The public copy holds only the host, the name and the start time.
    db.child("user-posts-public").child(id).updateChildren(mapOf("eventHostUID" to host, "eventName" to name, "startTimestamp" to now + startsIn))
    // The host is always first in the loop, so every event made here has its host in the going
    // lists. A repeated uid in going just rewrites the same entries.
    for (uid in listOf(host) + going) {
        db.child("going-events").child(uid).updateChildren(mapOf(id to now))
        db.child("going-users").child(id).updateChildren(mapOf(uid to now))
    }
    AppHost.idle(50)
    return id
}

/** The app started with the signed-in account, on the chats tab. */
fun openChatsTab(): Pair<MainActivity, ChatsFragment> {
    val main = AppHost.launch() as MainActivity
    // Waits for both a signed-in user and a visible bottom bar, then idles a further fixed time
    // before switching to Chats.
    AppHost.idleUntil { currentUser != null && main.findViewById<View>(R.id.nav_view).visibility == View.VISIBLE }
    AppHost.idle(500)
    main.findViewById<View>(R.id.navigation_chats).performClick()
    // The return reads chatsFragment only after this wait has seen its view, so the non-null
    // assertion holds.
    AppHost.idleUntil { main.chatsFragment?.view != null }
    return main to main.chatsFragment!!
}

/**
 * No waiting here; the callers first poll eventChats until it has the expected size.
 */
fun rows(fragment: ChatsFragment): RecyclerView = fragment.requireView().findViewById(R.id.recyclerView_ChatsFragment)

/**
 * Measures and lays the list out at exactly 1080 by 1920 so its view holders exist. A position
 * outside that area has no holder, and the non-null assertion then throws.
 */
fun row(list: RecyclerView, i: Int): View {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return list.findViewHolderForAdapterPosition(i)!!.itemView
}

/** Taps the chat button of row [i] and returns the chat log it opens. */
fun openChat(main: MainActivity, chats: ChatsFragment, i: Int = 0): ChatLogFragment {
    row(rows(chats), i).findViewById<View>(R.id.chat_imageView_LatestMessageCell).performClick()
    AppHost.idle()
    // single() throws if there is no chat log, or more than one.
    return main.supportFragmentManager.fragments.filterIsInstance<ChatLogFragment>().single()
}

/**
 * The timestamp is set apart from the push order, so a test can push messages in one order and
 * date them in another. The setValue is not awaited; the short idle follows it.
 */
fun message(event: String, from: String, text: String, timestamp: Long) {
    FirebaseDatabase.getInstance().reference.child("messages").child(event).push()
        .setValue(hashMapOf("fromUserId" to from, "text" to text, "timestamp" to timestamp, "toEventId" to event))
    AppHost.idle(50)
}

fun signInAs(email: String) {
    // Signs the current account out before signing in, and then waits only on the sign-in task.
    FirebaseAuth.getInstance().signOut()
    val t = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret123")
    AppHost.idleUntil { t.isComplete }
}

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    @Before fun setUp() {
        // The chat tap flags are process globals, so they are cleared after the reset to keep an
        // earlier test's value out of this one.
        Fixtures.reset()
        isChatFromCellClicked = false
        isChatCellClicked = false
    }

    @Test
    fun chatsListShowsOneChatPerEventHostedGoingOrStaffed() {
        val other = Fixtures.user("olga", signIn = false)
        val me = Fixtures.user("mia")
        // Four events: hosted, going, staffed and a stranger's. The last has only the other user
        // in its going lists, so only the first three may show.
        personalEvent(me, "My party")
        personalEvent(other, "Olga's dinner", going = listOf(me))
        val staffed = personalEvent(other, "Olga's gig")
        // The staffed event gets only a staff-events entry; this user is not added as going, so
        // its row can come only from that entry.
        FirebaseDatabase.getInstance().reference.child("staff-events").child(me).child(staffed)
            .updateChildren(mapOf("timestamp" to 1L, "hostRequested" to other, "seen" to false))
        personalEvent(other, "Not mine")
        val (_, chats) = openChatsTab()
        // Exactly three chats are expected: hosted, going and staffed.
        assertTrue(AppHost.idleUntil { chats.eventChats.size == 3 })
        AppHost.idle(300)
        val list = rows(chats)
        // Compared as sets, so the row order does not matter.
        val names = (0 until 3).map { row(list, it).findViewById<TextView>(R.id.eventName_textView_LatestMessageCell).text.toString() }
        assertEquals(setOf("My party", "Olga's dinner", "Olga's gig"), names.toSet())
        println("rows: $names")
    }

    @Test
    fun guestSendsAndHostSeesItInListAndLog() {
        val host = Fixtures.user("hana", signIn = false)
        val guest = Fixtures.user("gus")
        val ev = personalEvent(host, "Rooftop", going = listOf(guest))
        // Lets participants post. Under the default, the guest's input is hidden, as
        // postingRulesAndMessageOrder checks.
        FirebaseDatabase.getInstance().reference.child("chat-settings").child(ev)
            .updateChildren(mapOf("participantsSettings/canSendMessages" to true))
        // Declared with var because the same names are reused for the host's session below.
        var (main, chats) = openChatsTab()
        assertTrue(AppHost.idleUntil { chats.eventChats.size == 1 })
        row(rows(chats), 0).findViewById<View>(R.id.chat_imageView_LatestMessageCell).performClick()
        AppHost.idle()
        var log = main.supportFragmentManager.fragments.filterIsInstance<ChatLogFragment>().single()
        log.requireView().findViewById<EditText>(R.id.input_editText_ChatLogFragment).setText("see you at 9")
        log.requireView().findViewById<View>(R.id.send_button_TextView_ChatLogFragment).performClick()
        // The send is confirmed through the log's own message list.
        assertTrue(AppHost.idleUntil { log.messages.any { it.text == "see you at 9" } })

        log.requireView().findViewById<View>(R.id.back_button_ChatLogFragment).performClick()
        // Changes to a new device signed in as the host, then opens the Chats tab again to read
        // the guest's message from the host's side.
        Fixtures.newDevice()
        signInAs("hana@example.com")
        openChatsTab().let { main = it.first; chats = it.second }
        // The host's single chat row must show the guest's text as its latest message.
        assertTrue(AppHost.idleUntil { chats.eventChats.singleOrNull()?.latestMessage?.text == "see you at 9" })
        row(rows(chats), 0).findViewById<View>(R.id.chat_imageView_LatestMessageCell).performClick()
        AppHost.idle()
        log = main.supportFragmentManager.fragments.filterIsInstance<ChatLogFragment>().single()
        val shown = log.requireView().findViewById<RecyclerView>(R.id.recyclerView_ChatLogFragment)
        // The adapter count must have caught up with the message list, and the last message must
        // be the guest's.
        assertTrue(AppHost.idleUntil { shown.adapter!!.itemCount == log.messages.size && log.messages.last().text == "see you at 9" })
        println("host log: " + log.messages.map { it.fromUser.username + ": " + it.text })
    }

    @Test
    fun hostChangesWhoMayPostInChatSettings() {
        val me = Fixtures.user("hana")
        val ev = personalEvent(me, "Rooftop")
        val (main, chats) = openChatsTab()
        assertTrue(AppHost.idleUntil { chats.eventChats.size == 1 })
        val log = openChat(main, chats)
        val info = log.requireView().findViewById<View>(R.id.chatInfo_imageView_ChatLogFragment)
        // The chat-info icon may appear after the log opens, so the test waits for it before
        // tapping.
        assertTrue(AppHost.idleUntil { info.visibility == View.VISIBLE })
        assertEquals(View.VISIBLE, log.requireView().findViewById<View>(R.id.inputAllowed_linearLayout_ChatLogFragment).visibility)
        info.performClick()
        AppHost.idle()
        val settings = main.supportFragmentManager.fragments.filterIsInstance<ChatLogSettingsFragment>().single()
        val switch = settings.requireView().findViewById<CompoundButton>(R.id.can_send_messages_switch_ChatLogSettingsFragment)
        assertTrue(AppHost.idleUntil { switch.visibility == View.VISIBLE })
        // One tap flips the switch; done then saves the setting and closes the settings screen.
        switch.performClick()
        settings.requireView().findViewById<View>(R.id.done_textView_ChatLogSettingsFragment).performClick()
        AppHost.idle()
        // The saved flag is read back from the database, then the test checks that the settings
        // screen has closed.
        val saved = FirebaseDatabase.getInstance().reference.child("chat-settings/$ev/participantsSettings/canSendMessages").get()
        AppHost.idleUntil { saved.isComplete }
        assertEquals(true, saved.result.value)
        assertTrue(main.supportFragmentManager.fragments.none { it is ChatLogSettingsFragment })
    }

    @Test
    fun fromAChatRowTheEventPageAndTheHostPaymentCheckOpen() {
        val me = Fixtures.user("hana")
        // The event gets Manual access control through extra; the row's verify-payment button is
        // tapped below.
        personalEvent(me, "Rooftop", extra = mapOf("accessControlType" to "Manual"))
        val (main, chats) = openChatsTab()
        assertTrue(AppHost.idleUntil { chats.eventChats.size == 1 })
        // A tap on the row body opens the event page. Back pops it before the row's verify-payment
        // button is tried.
        row(rows(chats), 0).performClick()
        AppHost.idle()
        assertTrue(main.supportFragmentManager.fragments.any { it is EventFragment })
        main.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        assertTrue(main.supportFragmentManager.fragments.none { it is EventFragment })
        row(rows(chats), 0).findViewById<View>(R.id.verifyPayment_imageView_LatestMessageCell).performClick()
        AppHost.idle()
        assertTrue(main.supportFragmentManager.fragments.any { it is VerifyPaymentFragment })
    }

    @Test
    fun chatWithNoMessagesOpenedFromTheEventPageShowsTheSystemMessage() {
        val me = Fixtures.user("hana")
        personalEvent(me, "Rooftop")
        val (main, chats) = openChatsTab()
        assertTrue(AppHost.idleUntil { chats.eventChats.size == 1 })
        row(rows(chats), 0).performClick()
        AppHost.idle()
        val page = main.supportFragmentManager.fragments.filterIsInstance<EventFragment>().single()
        page.requireView().findViewById<View>(R.id.chat_button_EventFragment).performClick()
        AppHost.idle()
        val log = main.supportFragmentManager.fragments.filterIsInstance<ChatLogFragment>().single()
        val shown = log.requireView().findViewById<RecyclerView>(R.id.recyclerView_ChatLogFragment)
        // With no messages stored, the log shows exactly one item.
        assertTrue("shown: ${shown.adapter?.itemCount}", AppHost.idleUntil { shown.adapter?.itemCount == 1 })
        // That item is the host's username, a space, then the first-system-message string.
        assertEquals("hana " + main.getString(R.string.first_system_message), log.messages.single().text)
    }

    @Test
    fun postingRulesAndMessageOrder() {
        val host = Fixtures.user("hana", signIn = false)
        Fixtures.user("gus")
        // The signed-in user, created on the line above, is the guest; the host is created without
        // sign-in.
        val ev = personalEvent(host, "Rooftop", going = listOf(FirebaseAuth.getInstance().currentUser!!.uid))
        // Pushed with timestamps 2_000, 1_000 and then 3_000, so push order and time order differ.
        message(ev, host, "second", 2_000L)
        message(ev, host, "first", 1_000L)
        message(ev, host, "third", 3_000L)

        // a guest, with participants not allowed to post (the default): only the host may write
        val (main, chats) = openChatsTab()
        assertTrue(AppHost.idleUntil { chats.eventChats.size == 1 })
        // The latest message is the one with the greatest timestamp, 3_000.
        assertEquals("third", chats.eventChats[0].latestMessage?.text)
        val log = openChat(main, chats)
        val only = log.requireView().findViewById<TextView>(R.id.onlyBusiness_textView_ChatLogFragment)
        assertTrue(AppHost.idleUntil { only.text.toString().contains("hana") })
        // By default participants may not post, so the input row is gone and the notice names the
        // host.
        assertEquals(View.GONE, log.requireView().findViewById<View>(R.id.inputAllowed_linearLayout_ChatLogFragment).visibility)
        // The log is ordered by timestamp, not push order: pushed as second, first, third, it
        // shows first, second, third.
        assertEquals(listOf("first", "second", "third"), log.messages.map { it.text })
    }
}
