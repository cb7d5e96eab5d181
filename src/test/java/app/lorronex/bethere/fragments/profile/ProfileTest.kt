/*
 * Robolectric tests that drive the profile screens by real clicks and check the results in both
 * the views and the Realtime Database. Top-level helpers seed database nodes for hosted events and
 * follows, and they navigate the app: launching it, opening my profile or another user's profile,
 * and tapping entries in option sheets. They also find the topmost fragment of a type that has a
 * view. Each test seeds users through Fixtures, passing signIn = false for users other than the
 * signed-in one. Because database writes and listeners finish asynchronously, every check waits
 * with AppHost.idleUntil, and read() fetches a node back once its task completes.
 */
package app.lorronex.bethere.fragments.profile

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AccountType
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.login.LoginActivity
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.fragments.business.EditBusinessProfileFragment
import app.lorronex.bethere.fragments.chats.personalEvent
import app.lorronex.bethere.fragments.chats.row
import app.lorronex.bethere.fragments.profile.editprofile.EditGenderFragment
import app.lorronex.bethere.fragments.profile.editprofile.EditInterestsFragment
import app.lorronex.bethere.fragments.profile.editprofile.EditProfileFragment
import app.lorronex.bethere.fragments.profile.old.FollowersFragment
import app.lorronex.bethere.fragments.profile.old.FollowingFragment
import app.lorronex.bethere.mercadoPagoUser
import app.lorronex.bethere.model.MercadoPagoUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * As a getter, this re-reads FirebaseDatabase.getInstance().reference on each use, so no reference
 * is kept between tests.
 */
private val db get() = FirebaseDatabase.getInstance().reference

/**
 * Returns the node's value, or null when nothing is stored at path, so tests can assert both
 * writes and removals.
 */
fun read(path: String): Any? {
    val t = db.child(path).get()
    // The Boolean result of the wait is ignored; if the task is still incomplete when the wait
    // ends, t.result throws instead of returning null.
    AppHost.idleUntil { t.isComplete }
    return t.result.value
}

/** The app started with the signed-in account, on the map tab. */
fun startApp(): MainActivity {
    val main = AppHost.launch() as MainActivity
    // Both conditions are needed: the signed-in user must be loaded and the bottom navigation must
    // be showing before any tab or header view can be clicked; the fixed idle after this lets work
    // that started at that moment run.
    AppHost.idleUntil { currentUser != null && main.findViewById<View>(R.id.nav_view).visibility == View.VISIBLE }
    AppHost.idle(500)
    return main
}

/**
 * Waits until at least one fragment of type T has a view, then returns the last such fragment in
 * the manager's list. Fragments whose view is gone are skipped. For example, with olga's
 * ProfileFragment pushed over mine, this returns olga's.
 */
inline fun <reified T : Fragment> MainActivity.top(): T {
    AppHost.idleUntil { supportFragmentManager.fragments.any { it is T && it.view != null } }
    return supportFragmentManager.fragments.filterIsInstance<T>().last { it.view != null }
}

/** My profile, from the photo in the map's header. */
fun openMyProfile(main: MainActivity): ProfileFragment {
    // This header photo is on the map tab, so this works only while the map screen is the one
    // shown.
    main.findViewById<View>(R.id.profilePhoto_imageView_MapFragment).performClick()
    AppHost.idle()
    return main.top()
}

/** Another's profile, found by username on the search tab. */
fun openProfileBySearch(main: MainActivity, username: String): ProfileFragment {
    // Switches to the search tab, types the name, waits for at least one result and opens row 0.
    // The typed text may be a prefix ("olg"), and the wanted user must be the first result.
    main.findViewById<View>(R.id.navigation_search_friends).performClick()
    AppHost.idle()
    main.findViewById<EditText>(R.id.search_editText_SearchUsersFragment).setText(username)
    val list = main.findViewById<RecyclerView>(R.id.users_recyclerView_SearchUsersFragment)
    AppHost.idleUntil { (list.adapter?.itemCount ?: 0) > 0 }
    row(list, 0).performClick()
    AppHost.idle()
    return main.top()
}

/**
 * Clicks a view in the most recently shown dialog, so it must run after the sheet has opened;
 * otherwise it searches an older dialog.
 */
fun tapInSheet(id: Int) {
    ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    AppHost.idle()
}

/** An entry of the options sheet of my profile (its "more" button). */
fun openMyOption(main: MainActivity, id: Int) {
    // Always starts from the map header, so callers must be on the map tab with no other profile
    // open.
    openMyProfile(main).view(R.id.more_button_ProfileFragment).performClick()
    tapInSheet(id)
}

fun ProfileFragment.view(id: Int): View = requireView().findViewById(id)
/**
 * Yields 0 when the list has no adapter yet, so idleUntil can poll it before the data arrives.
 */
fun ProfileFragment.count(id: Int) = requireView().findViewById<RecyclerView>(id).adapter?.itemCount ?: 0

/** A public event of [host], as CreateBusinessEventPreviewActivity writes it (user-posts, its public copy, events-hosting). */
fun hostedEvent(host: String, name: String, startsIn: Long): String {
    // personalEvent creates the event and gives its id. The lines below add the public copy and
    // the hosting entry. startsIn = 7 * 86_400_000 puts the start one week ahead, with the end
    // 7_200_000 ms (two hours) later; a negative startsIn such as -30 days makes a past event.
    val id = personalEvent(host, name, startsIn = startsIn)
    db.child("user-posts-public").child(id).updateChildren(mapOf("eventHostUID" to host, "eventName" to name,
        "coverBackgroundType" to "SolidColor", "startTimestamp" to System.currentTimeMillis() + startsIn,
        "endTimestamp" to System.currentTimeMillis() + startsIn + 7_200_000L))
    db.child("events-hosting").child(host).child(id).updateChildren(mapOf("timestamp" to 1L, "eventPrivacyType" to "Public"))
    // A short idle lets these writes land before the caller launches screens that read them.
    AppHost.idle(50)
    return id
}

/** A follow as ProfileFragment.followUser writes it. */
fun follows(who: String, whom: String) {
    // One multi-path update writes both sides of the follow. The follower's side is marked seen
    // and the followed user's side is marked unseen. follows(me, olga) adds me to olga's follower
    // count and olga to my following count.
    db.updateChildren(mapOf("following/$who/$whom" to mapOf("timestamp" to 1L, "seen" to true),
        "followers/$whom/$who" to mapOf("timestamp" to 1L, "seen" to false)))
    AppHost.idle(50)
}

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Before fun setUp() = Fixtures.reset()

    @Test
    fun myProfileAndAnothersShowUpcomingAndPastEvents() {
        // Olga hosts one future and one past event; mia hosts tomorrow's event and attends olga's
        // past one. Mia's profile should therefore list 1 upcoming and 1 past event, and olga's
        // should count 2 events.
        val olga = Fixtures.user("olga", signIn = false)
        hostedEvent(olga, "Next week", 7 * 86_400_000L)
        val lastMonth = hostedEvent(olga, "Last month", -30 * 86_400_000L)
        val mia = Fixtures.user("mia")
        hostedEvent(mia, "Tomorrow", 86_400_000L)
        db.updateChildren(mapOf("going-events/$mia/$lastMonth" to 1L, "going-users/$lastMonth/$mia" to 1L))
        val main = startApp()
        val mine = openMyProfile(main)
        assertTrue(AppHost.idleUntil { (mine.view(R.id.username_textView_ProfileFragment) as TextView).text == "mia" })
        assertEquals("Mia", (mine.view(R.id.name_textView_ProfileFragment) as TextView).text.toString())
        assertEquals(View.VISIBLE, mine.view(R.id.upcomingEvents_RecyclerView_ProfileFragment).visibility)
        assertEquals(1, mine.count(R.id.upcomingEvents_RecyclerView_ProfileFragment))
        assertEquals(1, mine.count(R.id.pastEvents_RecyclerView_ProfileFragment))
        // The event added while the profile is closed must show up when the profile is reopened,
        // taking the upcoming count from 1 to 2.
        mine.view(R.id.back_button_ProfileFragment).performClick()
        hostedEvent(mia, "Friday", 3 * 86_400_000L)
        AppHost.idle(200)
        val again = openMyProfile(main)
        assertTrue(AppHost.idleUntil { again.count(R.id.upcomingEvents_RecyclerView_ProfileFragment) == 2 })
        again.view(R.id.back_button_ProfileFragment).performClick()

        // A prefix of the username is enough to find olga.
        val theirs = openProfileBySearch(main, "olg")
        assertTrue(AppHost.idleUntil { (theirs.view(R.id.number_events_textview_ProfileFragment) as TextView).text == "2" })
        assertEquals(1, theirs.count(R.id.upcomingEvents_RecyclerView_ProfileFragment))
        // On another user's profile, the past list is checked for visibility only after the past
        // button is tapped.
        theirs.view(R.id.past_button_ProfileFragment).performClick()
        assertEquals(View.VISIBLE, theirs.view(R.id.pastEvents_RecyclerView_ProfileFragment).visibility)
        assertEquals(1, theirs.count(R.id.pastEvents_RecyclerView_ProfileFragment))
    }

    @Test
    fun followThenUnfollow() {
        val olga = Fixtures.user("olga", signIn = false)
        val me = Fixtures.user("mia")
        val main = startApp()
        val theirs = openProfileBySearch(main, "olga")
        // The same view both follows and unfollows. Following needs no confirmation, while
        // unfollowing asks first through an alert whose positive button commits it.
        val button = theirs.view(R.id.followingFollowers_relativeLayout_ProfileFragment)
        assertTrue(AppHost.idleUntil { button.visibility == View.VISIBLE })
        button.performClick()
        // Both sides of the follow must appear, the followers entry under olga and the following
        // entry under me.
        assertTrue(AppHost.idleUntil { read("followers/$olga/$me") != null && read("following/$me/$olga") != null })
        assertEquals(main.getString(R.string.following_button_title), (theirs.view(R.id.followingFollowers_textView_ProfileFragment) as TextView).text)
        button.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.idleUntil { read("followers/$olga/$me") == null && read("following/$me/$olga") == null })
        assertEquals(main.getString(R.string.follow_button_title), (theirs.view(R.id.followingFollowers_textView_ProfileFragment) as TextView).text)
    }

    @Test
    fun myUpcomingEventWithABlankAddressShowsNoPlace() {
        val me = Fixtures.user("mia")
        // The street address holds only spaces, and the cell's location text is expected to be
        // empty, not those spaces.
        personalEvent(me, "Picnic", extra = mapOf("streetAddress" to "   "))
        val main = startApp()
        val mine = openMyProfile(main)
        val list = mine.view(R.id.upcomingEvents_RecyclerView_ProfileFragment) as RecyclerView
        assertTrue(AppHost.idleUntil { list.adapter?.itemCount == 1 })
        val cell = row(list, 0)
        assertEquals("Picnic", cell.findViewById<TextView>(R.id.eventName_textView_UpcomingEventCell).text.toString())
        assertEquals("", cell.findViewById<TextView>(R.id.location_textView_UpcomingEventCell).text.toString())
    }

    @Test
    fun unfollowingTheirOnlyFollowerShowsZeroFollowers() {
        val olga = Fixtures.user("olga", signIn = false)
        val me = Fixtures.user("mia")
        // The follow is seeded before launch, so olga starts with exactly one follower and the
        // button starts in the following state.
        follows(me, olga)
        val main = startApp()
        val theirs = openProfileBySearch(main, "olga")
        val followers = theirs.view(R.id.number_followers_textview_ProfileFragment) as TextView
        val label = theirs.view(R.id.followingFollowers_textView_ProfileFragment) as TextView
        assertTrue(AppHost.idleUntil { followers.text.toString() == "1" && label.text.toString() == main.getString(R.string.following_button_title) })
        theirs.view(R.id.followingFollowers_relativeLayout_ProfileFragment).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for the whole followers/olga node to be gone, since mia was its only child, and
        // for the button label to switch back.
        assertTrue(AppHost.idleUntil { read("followers/$olga") == null && label.text.toString() == main.getString(R.string.follow_button_title) })
        // The follower counter updates separately from the label, so an extra idle comes before
        // the plain assertEquals.
        AppHost.idle()
        assertEquals("0", followers.text.toString())
    }

    @Test
    fun followersAndFollowingListsOpenTheirProfiles() {
        val olga = Fixtures.user("olga", signIn = false)
        val bob = Fixtures.user("bob", signIn = false)
        val me = Fixtures.user("mia")
        // Mia follows olga and bob follows mia, so each of mia's two lists should hold one entry:
        // olga under following and bob under followers.
        follows(me, olga)
        follows(bob, me)
        val main = startApp()
        val mine = openMyProfile(main)
        assertTrue(AppHost.idleUntil { (mine.view(R.id.number_following_textview_ProfileFragment) as TextView).text == "1" })
        mine.view(R.id.following_linearLayout_ProfileFragment).performClick()
        val following = main.top<FollowingFragment>()
        val list = following.requireView().findViewById<RecyclerView>(R.id.following_RecyclerView_FollowingFragment)
        assertTrue(AppHost.idleUntil { list.adapter?.itemCount == 1 })
        row(list, 0).performClick()
        AppHost.idle()
        val olgasProfile = main.top<ProfileFragment>()
        assertEquals("olga", (olgasProfile.view(R.id.username_textView_ProfileFragment) as TextView).text)
        // The two back presses close olga's profile and then the following list, which brings mine
        // back.
        main.onBackPressedDispatcher.onBackPressed()
        main.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        mine.view(R.id.followers_linearLayout_ProfileFragment).performClick()
        val followers = main.top<FollowersFragment>()
        val list2 = followers.requireView().findViewById<RecyclerView>(R.id.followers_RecyclerView_FollowersFragment)
        assertTrue(AppHost.idleUntil { list2.adapter?.itemCount == 1 })
    }

    @Test
    fun blockHidesTheirEventsAndUnblockLiftsIt() {
        val olga = Fixtures.user("olga", signIn = false)
        hostedEvent(olga, "Next week", 7 * 86_400_000L)
        val me = Fixtures.user("mia")
        val main = startApp()
        var theirs = openProfileBySearch(main, "olga")
        // Olga's upcoming event must be listed before blocking, so that its removal afterwards
        // shows the block's effect.
        assertTrue(AppHost.idleUntil { theirs.count(R.id.upcomingEvents_RecyclerView_ProfileFragment) == 1 })
        theirs.view(R.id.more_button_ProfileFragment).performClick()
        tapInSheet(R.id.blockUser_textView_notFriendMoreOptionsBottomSheet_UserProfileFragment)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Blocking writes two entries, one under the blocker and a mirror one under the blocked
        // user, and both are awaited.
        assertTrue(AppHost.idleUntil { read("users-blocked/$me/$olga") != null && read("users-blocked-from/$olga/$me") != null })
        assertEquals(0, theirs.count(R.id.upcomingEvents_RecyclerView_ProfileFragment))

        theirs.view(R.id.more_button_ProfileFragment).performClick()
        // After a block, the same sheet entry reads as the unblock action. Clicking it lifts the
        // block with no confirmation dialog, unlike blocking.
        val label = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.blockUser_textView_notFriendMoreOptionsBottomSheet_UserProfileFragment)
        assertEquals(main.getString(R.string.unblock_action), label.text)
        label.performClick()
        assertTrue(AppHost.idleUntil { read("users-blocked/$me/$olga") == null && read("users-blocked-from/$olga/$me") == null })
    }

    @Test
    fun editProfilePhotoNameBioAndInterests() {
        val me = Fixtures.user("mia")
        val main = startApp()
        val profile = openMyProfile(main)
        profile.view(R.id.more_button_ProfileFragment).performClick()
        tapInSheet(R.id.editProfile_textView_currentMoreOptionsBottomSheet_UserProfileFragment)
        val edit = main.top<EditProfileFragment>()
        val v = edit.requireView()

        // Tapping the photo starts a request for content. The test answers it with a file Uri for
        // a 64-byte temporary file, then saves, which should store a URL ending in
        // profile_images/<uid>.jpg.
        v.findViewById<View>(R.id.editProfilePhoto_imageView_EditProfileFragment).performClick()
        val picked = File.createTempFile("photo", ".jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val asked = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        v.findViewById<View>(R.id.savePhoto_button_EditProfileFragment).performClick()
        assertTrue(AppHost.idleUntil { (read("users/$me/profileImageURL") as? String)?.endsWith("profile_images/$me.jpg") == true })

        v.findViewById<EditText>(R.id.name_editText_EditProfileFragment).setText("Mia Rossi")
        v.findViewById<View>(R.id.saveName_button_EditProfileFragment).performClick()
        v.findViewById<EditText>(R.id.bio_editText_EditProfileFragment).setText("Dancer")
        v.findViewById<View>(R.id.saveBio_button_EditProfileFragment).performClick()
        // The name is stored under users and the bio under users-public, so the check reads two
        // different nodes.
        assertTrue(AppHost.idleUntil { read("users/$me/name") == "Mia Rossi" && read("users-public/$me/bio") == "Dancer" })
        // The ProfileFragment under the edit screen must already show the new name and bio.
        assertEquals("Mia Rossi", (profile.view(R.id.name_textView_ProfileFragment) as TextView).text.toString())
        assertEquals("Dancer", (profile.view(R.id.bio_textView_ProfileFragment) as TextView).text.toString())

        v.findViewById<View>(R.id.interests_linearLayout_EditProfileFragment).performClick()
        val interests = main.top<EditInterestsFragment>()
        val list = interests.requireView().findViewById<RecyclerView>(R.id.interests_recyclerView_EditInterestsFragment)
        // Taps rows 1 to 4, leaving row 0 alone.
        for (i in 1..4) row(list, i).performClick()
        interests.requireView().findViewById<View>(R.id.done_textView_EditInterestsFragment).performClick()
        // The stored list must match the size of the in-memory interests and hold at least three
        // entries.
        assertTrue(AppHost.idleUntil { (read("users/$me/interests") as? List<*>)?.size == currentUser!!.getInterests().size && currentUser!!.getInterests().size >= 3 })
    }

    @Test
    fun genderChangeIsLockedFor30Days() {
        val me = Fixtures.user("mia")
        val main = startApp()
        openMyOption(main, R.id.editProfile_textView_currentMoreOptionsBottomSheet_UserProfileFragment)
        main.top<EditProfileFragment>().requireView().findViewById<View>(R.id.gender_linearLayout_EditProfileFragment).performClick()
        var gender = main.top<EditGenderFragment>()
        assertTrue(gender.isAbleToEdit())
        gender.requireView().findViewById<View>(R.id.man_linearLayout_EditGenderFragment).performClick()
        gender.requireView().findViewById<View>(R.id.done_button_EditGenderFragment).performClick()
        // The first change is allowed; it stores the new gender and adds an entry to the edit
        // history.
        assertTrue(AppHost.idleUntil { read("users/$me/genderType") == "Man" && read("users/$me/editHistory/genderHistory") != null })

        // changed just now: the next change is refused for 30 days
        main.top<EditProfileFragment>().requireView().findViewById<View>(R.id.gender_linearLayout_EditProfileFragment).performClick()
        // T is taken from the type of gender, so this waits for an EditGenderFragment.
        gender = main.top()
        assertFalse(gender.isAbleToEdit())
        assertFalse(gender.requireView().findViewById<View>(R.id.done_button_EditGenderFragment).isEnabled)

        // a change 31 days ago no longer locks it
        currentUser!!.genderHistory = listOf(currentUser!!.genderType to System.currentTimeMillis() - 31L * 86_400_000L)
        main.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        main.top<EditProfileFragment>().requireView().findViewById<View>(R.id.gender_linearLayout_EditProfileFragment).performClick()
        assertTrue(main.top<EditGenderFragment>().isAbleToEdit())

        // back from the gender screen and edit profile: my profile still shows me
        main.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        main.onBackPressedDispatcher.onBackPressed()
        AppHost.idle()
        assertEquals("Mia", (main.top<ProfileFragment>().view(R.id.name_textView_ProfileFragment) as TextView).text.toString())
    }

    @Test
    fun businessAccountEditsItsBusinessProfile() {
        // A business account's edit option opens EditBusinessProfileFragment rather than
        // EditProfileFragment.
        val me = Fixtures.user("acme", accountType = AccountType.Business)
        val main = startApp()
        openMyOption(main, R.id.editProfile_textView_currentMoreOptionsBottomSheet_UserProfileFragment)
        val edit = main.top<EditBusinessProfileFragment>()
        edit.requireView().findViewById<EditText>(R.id.name_editText_EditBusinessProfileFragment).setText("Acme Club")
        edit.requireView().findViewById<View>(R.id.saveName_button_EditBusinessProfileFragment).performClick()
        assertTrue(AppHost.idleUntil { read("users/$me/name") == "Acme Club" })

        // deleting the business account runs the business cascade: its posts, their ids, the account
        db.updateChildren(mapOf("business-post-ids/$me/ev1" to 1L, "business-posts/ev1/eventName" to "Gala"))
        edit.requireView().findViewById<View>(R.id.more_button_EditBusinessProfileFragment).performClick()
        tapInSheet(R.id.deleteAccount_textView_EditProfileBottomSheet)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deleting the account has many steps, so this wait gets a larger limit than the default.
        assertTrue(AppHost.idleUntil(10_000) { FirebaseAuth.getInstance().currentUser == null })
        for (path in listOf("users/$me", "username-emails/acme", "business-post-ids/$me", "business-posts/ev1")) assertNull(path, read(path))
    }

    @Test
    fun settingsHideReportedEventsAndMercadoPago() {
        val me = Fixtures.user("mia")
        val main = startApp()
        openMyOption(main, R.id.settings_textView_currentMoreOptionsBottomSheet_UserProfileFragment)
        val settings = main.top<SettingsFragment>()
        val v = settings.requireView()
        // Clicking the switch must store true under the user.
        v.findViewById<CompoundButton>(R.id.hide_reported_events_switch_SettingsFragment).performClick()
        assertTrue(AppHost.idleUntil { read("users/$me/hideReportedEvents") == true })

        // connect: the Mercado Pago authorization page opens for this account
        v.findViewById<View>(R.id.mercadoPago_linearLayout_SettingsFragment).performClick()
        val page = shadowOf(main).nextStartedActivity
        // The page is identified by its start and by a state parameter carrying this user's id.
        assertTrue(page.data.toString().startsWith("https://auth.mercadopago.com/authorization") && page.data.toString().contains("state=$me"))

        // disconnect a connected account: its tokens are removed and the screen shows no account
        db.child("users/$me/mercadoPagoTokens").updateChildren(mapOf("accessToken" to "t"))
        mercadoPagoUser = MercadoPagoUser("Mia Rossi", "mia@example.com")
        // After the global is set, this refreshes the screen so that it shows the connected
        // account and its options button.
        settings.setupMercadoPagoAccount()
        v.findViewById<View>(R.id.moreOptionsMercadoPago_imageView_SettingsFragment).performClick()
        tapInSheet(R.id.disconnectAccount_textView_EditBusinessProfileMercadoPagoBottomSheet)
        // Disconnecting must clear both the stored tokens and the global mercadoPagoUser, and the
        // status text must then show no connected account.
        assertTrue(AppHost.idleUntil { read("users/$me/mercadoPagoTokens") == null && mercadoPagoUser == null })
        assertEquals(main.getString(R.string.noAccountConnected), v.findViewById<TextView>(R.id.mercadoPagoAccountStatus_textview_SettingsFragment).text)
    }

    @Test
    fun logOutRemovesThisDevicesTokenAndShowsLogin() {
        val me = Fixtures.user("mia")
        val main = startApp()
        // The device token is written after sign-in, so the test waits for it first; otherwise the
        // check that it is removed would pass trivially.
        assertTrue(AppHost.idleUntil { read("users/$me/fcmTokens") != null })
        openMyOption(main, R.id.logOut_textView_currentMoreOptionsBottomSheet_UserProfileFragment)
        AppHost.idleUntil { FirebaseAuth.getInstance().currentUser == null }
        AppHost.idle()
        // After sign-out, the screen that follows main must be the login activity, and the
        // in-memory user must be cleared.
        val shown = AppHost.follow(main)
        assertTrue("shown: $shown", shown is LoginActivity)
        assertNull(read("users/$me/fcmTokens"))
        assertNull(currentUser)
    }

    @Test
    fun deleteAccountRemovesEveryNodeOfTheCascadeAndTheAuthAccount() {
        val olga = Fixtures.user("olga", signIn = false)
        val olgasEvent = personalEvent(olga, "Olga's dinner")
        val me = Fixtures.user("mia")
        val mine = hostedEvent(me, "My party", 86_400_000L)
        // These nodes link mia to olga's event and to her own event, and give her a follower. Each
        // of them, together with the hosted event's copies, must be gone after deletion.
        db.updateChildren(mapOf("going-events/$me/$olgasEvent" to 1L, "followers/$me/$olga" to mapOf("timestamp" to 1L),
            "invited-events/$me/$olgasEvent" to mapOf("timestamp" to 1L), "messages/$mine/m1" to mapOf("fromUserId" to me, "text" to "hi", "timestamp" to 1L)))
        val main = startApp()
        openMyOption(main, R.id.editProfile_textView_currentMoreOptionsBottomSheet_UserProfileFragment)
        main.top<EditProfileFragment>().requireView().findViewById<View>(R.id.more_button_EditProfileFragment).performClick()
        tapInSheet(R.id.deleteAccount_textView_EditProfileBottomSheet)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(AppHost.idleUntil(10_000) { FirebaseAuth.getInstance().currentUser == null })
        for (path in listOf("users/$me", "username-emails/mia", "followers/$me", "going-events/$me", "invited-events/$me",
                "events-hosting/$me", "user-posts/$mine", "user-posts-public/$mine", "going-users/$mine", "messages/$mine"))
            assertNull(path, read(path))
        // Signing in again with the fixture's credentials must fail, which shows the
        // authentication account itself was deleted.
        val again = FirebaseAuth.getInstance().signInWithEmailAndPassword("mia@example.com", "secret123")
        AppHost.idleUntil { again.isComplete }
        assertFalse(again.isSuccessful)
        assertTrue(AppHost.follow(main) is LoginActivity)
    }

    @Test
    fun friendRequestPushOpensTheSendersProfile() {
        val olga = Fixtures.user("olga", signIn = false)
        Fixtures.user("mia")
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // These extras mimic a tapped friend-request notification naming olga as sender; starting
        // MainActivity with them should open olga's profile directly.
        val tap = Intent(app, MainActivity::class.java).putExtra("notificationType", "friend-request").putExtra("userID", olga)
        val main = AppHost.start(tap) as MainActivity
        AppHost.idleUntil { currentUser != null }
        val profile = main.top<ProfileFragment>()
        assertTrue(AppHost.idleUntil { (profile.view(R.id.username_textView_ProfileFragment) as TextView).text == "olga" })
    }
}
