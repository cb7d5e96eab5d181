/*
 * Shows one user's profile, with photo, name, bio and counts of events, followers and following,
 * and lets the viewer follow, unfollow, block or unblock that user, or, on their own profile, edit
 * it, open settings or sign out. The profile user arrives as a serialized argument built by
 * newInstance. onCreate reads it, then loads the signed-in user's followers and following before
 * setUpCurrentUser decides isCurrentUser and runs setupUserProfile and setUserEvents. Those fill
 * the two event lists that both adapters share by reference, plus the follower totals from
 * Realtime Database. The follow and block actions write paired entries under the "following",
 * "followers", "users-blocked" and "users-blocked-from" nodes and also update the app-wide
 * collections imported from the app package.
 */
package app.lorronex.bethere.fragments.profile

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.AccountType
import app.lorronex.bethere.fragments.business.EditBusinessProfileFragment
import app.lorronex.bethere.adapters.PastEventsAdapter
import app.lorronex.bethere.adapters.PastEventsAdapterInterface
import app.lorronex.bethere.adapters.UpcomingEventsAdapter
import app.lorronex.bethere.adapters.UpcomingEventsAdapterInterface
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.currentUserBlockedFromUIDs
import app.lorronex.bethere.currentUserBlockedUIDs
import app.lorronex.bethere.currentUserFriends
import app.lorronex.bethere.events
import app.lorronex.bethere.globalGoingToEventIDs
import app.lorronex.bethere.removeCurrentSessionFCMToken
import app.lorronex.bethere.fragments.fullevent.ActivityFragmentType
import app.lorronex.bethere.fragments.fullevent.EventFragment
import app.lorronex.bethere.fragments.fullevent.EventFragmentInterface
import app.lorronex.bethere.fragments.profile.editprofile.EditProfileFragment
import app.lorronex.bethere.fragments.profile.editprofile.EditProfileToUserProfileListener
import app.lorronex.bethere.fragments.profile.old.BlockUserType
import app.lorronex.bethere.fragments.profile.old.FollowersFragment
import app.lorronex.bethere.fragments.profile.old.FollowingFragment
import app.lorronex.bethere.fragments.profile.old.GridSpacingItemDecoration
import app.lorronex.bethere.fragments.profile.old.PostType
import app.lorronex.bethere.fragments.profile.old.VerticalSpaceItemDecoration
import app.lorronex.bethere.managers.AccessAcceptedManager
import app.lorronex.bethere.managers.AccessPendingManager
import app.lorronex.bethere.managers.EventsGoingManager
import app.lorronex.bethere.managers.EventsHostingManager
import app.lorronex.bethere.managers.EventsInvitedManager
import app.lorronex.bethere.managers.FollowersManager
import app.lorronex.bethere.managers.FollowingManager
import app.lorronex.bethere.managers.PaymentAcceptedManager
import app.lorronex.bethere.managers.PaymentPendingManager
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl
import app.lorronex.bethere.utils.makeCircular
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.Serializable
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself as the listener for the event adapters and EventFragment through
 * useInterface(this), and for EditProfileFragment through editProfileToUserProfileListener, so
 * handleOpenFullEvent, onEventDeleted, onEventUpdated and onCurrentUserUpdated are called back
 * from those screens.
 */
class ProfileFragment : Fragment(), UpcomingEventsAdapterInterface,
    PastEventsAdapterInterface,
    EventFragmentInterface,
    EditProfileToUserProfileListener {

    /**
     * The profile being shown. setUser assigns it in onCreate from the "user" argument; if the
     * fragment has no arguments it is never assigned, and any later read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var user: User

    private lateinit var pastEventsButton: Button
    private lateinit var upcomingEventsButton: Button

    private lateinit var pastEventsRecyclerView: RecyclerView
    /**
     * Null until setupRecyclerViews runs; the adapters below stay null until setupAdapters, so the
     * safe calls to notifyDataSetChanged do nothing before then.
     */
    private var pastEventsLayoutManager: GridLayoutManager? = null
    private var pastEventsAdapter: PastEventsAdapter? = null

    private lateinit var upcomingEventsRecyclerView: RecyclerView
    private var upcomingEventsLayoutManager: LinearLayoutManager? = null
    private var upcomingEventsAdapter: UpcomingEventsAdapter? = null

    /**
     * Stays false until setUpCurrentUser compares uids, so until then the listeners and styles
     * treat the profile as someone else's.
     */
    private var isCurrentUser = false

    /**
     * Told through didUpdateCurrentUser when the back button is pressed.
     */
    var profileInterface: ProfileInterface? = null

    /**
     * Receives didUpdateUser(user, false) on back; set directly or through useInterface.
     */
    var profileBackInterface: ProfileBackInterface? = null

    /**
     * Records which tab setupPastEvents or setupUpcomingEvents selected last; starts on Upcoming,
     * the tab that setUserEvents shows after each refresh.
     */
    private var postType: PostType = PostType.Upcoming

    private lateinit var backButton: Button

    private lateinit var moreButton: Button

    private lateinit var profileImageView: ImageView
    private lateinit var nameTextView: TextView
    private lateinit var bioTextView: TextView
    private lateinit var usernameTextView: TextView
    private lateinit var numberEventsTextView: TextView

    private lateinit var followersTextView: TextView
    private lateinit var followersLinearLayout: LinearLayout
    private lateinit var numberFollowersTextView: TextView

    private lateinit var followingTextView: TextView
    private lateinit var followingLinearLayout: LinearLayout

    private lateinit var numberFollowingTextView: TextView

    private lateinit var followingFollowersButtonProgressBar : ProgressBar
    private lateinit var followingFollowersButtonRelativeLayout : RelativeLayout
    private lateinit var followingFollowersButtonTextView: TextView

    /**
     * Profile lists of followers and following, cleared at the start of each fetchFollowers or
     * fetchFollowing and then filled asynchronously; the tap handlers pass whatever they hold at
     * that moment to FollowersFragment or FollowingFragment.
     */
    internal var followers: ArrayList<User> = arrayListOf()
    internal var following: ArrayList<User> = arrayListOf()

    /**
     * Both are vals because the adapters keep references to these exact lists; refreshes clear and
     * refill them in place instead of replacing them.
     */
    private val profilePastEvents: ArrayList<Event> = arrayListOf()
    private val profileUpcomingEvents: ArrayList<Event> = arrayListOf()

    /**
     * Loaded in setupDrawables: selectedBackground marks the active tab, yellowBackground the
     * Follow button and grayBackground the Following button.
     */
    private var selectedBackground: Drawable? = null
    private var grayBackground: Drawable? = null
    private var yellowBackground: Drawable? = null

    /**
     * Counts come from the database childrenCount, so they are set even when the list itself is
     * not loaded because the viewer is neither the owner nor a mutual connection.
     */
    internal var totalFollowers: Int = 0
    internal var totalFollowing: Int = 0
    /**
     * The signed-in user's own lists, loaded in onCreate; every follow-state check compares the
     * profile uid against these, and followUser and unfollowUser edit currentUserFollowing
     * locally.
     */
    var currentUserFollowers: ArrayList<User> = arrayListOf()
    var currentUserFollowing: ArrayList<User> = arrayListOf()

    /**
     * Written only by setFollowingFollowersButtonLoading, together with the button's enabled
     * state.
     */
    private var isFollowingFollowersButtonLoading: Boolean = false

    fun useInterface(adapterInterface: ProfileBackInterface) {
        profileBackInterface = adapterInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before the coroutine below, because setUpCurrentUser reads user.
        setUser()

        // The two fetches run one after the other, and setUpCurrentUser runs only after both lists
        // have been replaced, so the follow checks it triggers see the fetched data.
        lifecycleScope.launch(Dispatchers.Main) {
            val fetchedFollowers: List<User> = FollowersManager.getFollowersAsync()
            currentUserFollowers.clear()
            currentUserFollowers.addAll(fetchedFollowers)

            val fetchedFollowing: List<User> = FollowingManager.getFollowingAsync()
            currentUserFollowing.clear()
            currentUserFollowing.addAll(fetchedFollowing)

            setUpCurrentUser()
        }
    }

    /**
     * Called from onCreateView before setupViews, so the backgrounds exist before any tab or
     * button is styled.
     */
    private fun setupDrawables() {
        grayBackground = ResourcesCompat.getDrawable(resources, R.drawable.add_remove_button_gray, null)
        yellowBackground = ResourcesCompat.getDrawable(resources, R.drawable.add_remove_button_yellow, null)

        selectedBackground = ResourcesCompat.getDrawable(resources, R.drawable.selected_segmented_control_background, null)
    }

    /**
     * Each call builds new adapters over the shared profilePastEvents and profileUpcomingEvents
     * lists and registers this fragment for their clicks; setUserEvents calls it after every
     * refill.
     */
    internal fun setupAdapters() {
        pastEventsAdapter = PastEventsAdapter(context as FragmentActivity, profilePastEvents)
        pastEventsAdapter?.useInterface(this)

        pastEventsRecyclerView.adapter = pastEventsAdapter

        val horizontalSpacingInDp = 8f
        val verticalSpacingInDp = 8f
        val columns = 2

        // The column count of 2 must match the span count given to GridLayoutManager in
        // setupRecyclerViews, or the spacing is computed for the wrong grid; the 8dp gap is
        // converted to pixels with dpToPixels.
        pastEventsRecyclerView.addItemDecoration(
            GridSpacingItemDecoration(
                horizontalSpacingInDp.dpToPixels(), columns
            )
        )

        upcomingEventsAdapter = UpcomingEventsAdapter(context as FragmentActivity, profileUpcomingEvents)
        upcomingEventsAdapter?.useInterface(this)
        upcomingEventsRecyclerView.adapter = upcomingEventsAdapter
        upcomingEventsRecyclerView.addItemDecoration(VerticalSpaceItemDecoration(verticalSpacingInDp.dpToPixels()))
    }

    /**
     * True when the profile uid appears in the signed-in user's following list; the check uses
     * uid, not object identity.
     */
    fun currentUserFollowsThisUser(): Boolean {
        return currentUserFollowing.any { it.uid == user?.uid }
    }

    /**
     * True when the profile uid appears among the signed-in user's followers, so the profile user
     * follows the viewer.
     */
    fun currentUserIsFollowedByThisUser(): Boolean {
        return currentUserFollowers.any { it.uid == user?.uid }
    }

    /**
     * The result comes from the fragment's user through the two checks above, so it is true only
     * when each of the two follows the other.
     */
    fun isConnection(user: User): Boolean {
        return currentUserFollowsThisUser() && currentUserIsFollowedByThisUser()
    }

    companion object {
        /**
         * The user is put in the bundle with putSerializable, so User must implement Serializable
         * or the cast throws ClassCastException. shouldShowBottomBar is read back in
         * onDestroyView.
         */
        fun newInstance(user: User, shouldShowBottomBar: Boolean, isComingFromFriendRequests: Boolean = false): ProfileFragment {
            val fragment = ProfileFragment()
            val bundle = Bundle().apply {
                putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                putBoolean("isComingFromFriendRequests", isComingFromFriendRequests)
                putSerializable("user", user as Serializable)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Adds the event screen over this one with add, not replace, so this fragment's view and state
     * survive, and puts it on the back stack so back returns here. The bottom navigation is hidden
     * first.
     */
    override fun handleOpenFullEvent(event: Event) {

        val eventFragment = EventFragment.newInstance(event, false, ActivityFragmentType.ProfileFragment)
        eventFragment.useInterface(this)
        eventFragment.setShowChat(true)
        eventFragment.setShowGoing(true)

        // Assumes the host is MainActivity; any other host makes this cast throw.
        val bottomNav: BottomNavigationView = (context as MainActivity).findViewById(R.id.nav_view)
        bottomNav.visibility = View.GONE

        val transaction = (context as MainActivity).supportFragmentManager.beginTransaction()
        // The order is enter, exit, pop enter, pop exit: the event slides up on open and back down
        // when popped.
        transaction.setCustomAnimations(
            R.anim.slide_from_bottom,
            R.anim.none,
            R.anim.none,
            R.anim.slide_to_bottom
        )
        transaction.add(R.id.container, eventFragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    // region Initialization & Setup

    private fun setUser() {
        // On API 33 and later the typed getSerializable overload is used; older versions use the
        // untyped call and a cast. Either path throws if the "user" entry is missing or has
        // another type.
        val bundle = arguments
        if (bundle != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                user = bundle.getSerializable("user", User::class.java) as User
            } else {
                user = bundle.getSerializable("user") as User
            }
        }
    }

    /**
     * Drawables are loaded before the views are bound so that the tab and button styling code can
     * use them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_profile, container, false)

        setupDrawables()
        setupViews(rootView)

        return rootView
    }

    /**
     * Order matters: views are bound first, then the recycler views, then the listeners, because
     * the listeners capture the bound views.
     */
    private fun setupViews(view: View) {
        // Initialize all views
        profileImageView = view.findViewById(R.id.profilePhoto_imageView_ProfileFragment)

        nameTextView = view.findViewById(R.id.name_textView_ProfileFragment)
        bioTextView = view.findViewById(R.id.bio_textView_ProfileFragment)

        numberEventsTextView = view.findViewById(R.id.number_events_textview_ProfileFragment)

        followersTextView = view.findViewById(R.id.followers_textview_ProfileFragment)
        followersLinearLayout = view.findViewById(R.id.followers_linearLayout_ProfileFragment)
        numberFollowersTextView = view.findViewById(R.id.number_followers_textview_ProfileFragment)
        followingTextView = view.findViewById(R.id.following_textview_ProfileFragment)
        followingLinearLayout = view.findViewById(R.id.following_linearLayout_ProfileFragment)
        numberFollowingTextView = view.findViewById(R.id.number_following_textview_ProfileFragment)

        pastEventsButton = view.findViewById(R.id.past_button_ProfileFragment)
        upcomingEventsButton = view.findViewById(R.id.upcoming_button_ProfileFragment)

        backButton = view.findViewById(R.id.back_button_ProfileFragment)
        usernameTextView = view.findViewById(R.id.username_textView_ProfileFragment)
        moreButton = view.findViewById(R.id.more_button_ProfileFragment)

        followingFollowersButtonRelativeLayout = view.findViewById(R.id.followingFollowers_relativeLayout_ProfileFragment)
        followingFollowersButtonTextView = view.findViewById(R.id.followingFollowers_textView_ProfileFragment)
        followingFollowersButtonProgressBar = view.findViewById(R.id.followingFollowers_progressBar_ProfileFragment)

        // Must run before setupAdapters is ever called, since the adapters are attached to these
        // RecyclerViews.
        setupRecyclerViews(view)
        setupListeners(view)

    }

    private fun setupRecyclerViews(view: View) {
        pastEventsRecyclerView = view.findViewById(R.id.pastEvents_RecyclerView_ProfileFragment)
        upcomingEventsRecyclerView = view.findViewById(R.id.upcomingEvents_RecyclerView_ProfileFragment)
        // Both lists change size as events load, so fixed size is turned off.
        pastEventsRecyclerView.setHasFixedSize(false)
        upcomingEventsRecyclerView.setHasFixedSize(false)

        // Past events use a two-column grid and upcoming events a vertical list; only one of them
        // is visible at a time.
        pastEventsLayoutManager = GridLayoutManager(context as FragmentActivity, 2)
        upcomingEventsLayoutManager = LinearLayoutManager(context as FragmentActivity, LinearLayoutManager.VERTICAL, false)

        pastEventsRecyclerView.layoutManager = pastEventsLayoutManager
        upcomingEventsRecyclerView.layoutManager = upcomingEventsLayoutManager
    }

    /**
     * If the viewer already follows this user, unfollowing needs confirmation through a dialog;
     * otherwise following happens at once.
     */
    fun clickOnFollowingFollowersButton() {
        if (currentUserFollowsThisUser()) {
            showUnfollowAlert()
        } else {
            followUser()
        }
    }

    /**
     * While loading, the button is disabled and its text is swapped for the progress bar; false
     * restores both.
     */
    private fun setFollowingFollowersButtonLoading(value: Boolean) {
        isFollowingFollowersButtonLoading = value
        if (value) {
            disableFollowingFollowersButton()
        } else {
            enableFollowingFollowersButton()
        }
    }

    private fun disableFollowingFollowersButton() {
        followingFollowersButtonRelativeLayout.isEnabled = false
        followingFollowersButtonProgressBar.visibility = View.VISIBLE
        followingFollowersButtonTextView.visibility = View.GONE
    }

    private fun enableFollowingFollowersButton() {
        followingFollowersButtonRelativeLayout.isEnabled = true
        followingFollowersButtonProgressBar.visibility = View.GONE
        followingFollowersButtonTextView.visibility = View.VISIBLE
    }

    /**
     * Writes two mirrored entries with the same timestamp, following/{viewer}/{profile} and
     * followers/{profile}/{viewer}. The local list and the button are updated straight away
     * without waiting for either write; a failed write only shows an alert.
     */
    private fun followUser() {
        setFollowingFollowersButtonLoading(true)

        // Ensure current user is not null and get uid.
        val currentUserId = currentUser?.uid ?: return

        val followedUserId = user.uid

        // Write to the current user's 'following' list.
        val followingRef = FirebaseDatabase.getInstance().reference
            .child("following")
            .child(currentUserId)
            .child(followedUserId)

        // The viewer's own entry is stored with seen true, while the entry under the profile
        // user's followers is stored with seen false.
        val myFollowingValues: MutableMap<String, Any> = mutableMapOf()
        val timestamp = System.currentTimeMillis()
        myFollowingValues["timestamp"] = timestamp
        myFollowingValues["seen"] = true

        // Failure alerts show this text followed by ": " and the error's string form.
        var errorMessage = getString(R.string.toast_request_follow_error)

        followingRef.updateChildren(myFollowingValues).addOnFailureListener { err ->
            val errMessage = "$errorMessage: $err"

            showAlert(errMessage)
        }

        // Write to the target user's 'followers' list.
        val followerRef = FirebaseDatabase.getInstance().reference
            .child("followers")
            .child(followedUserId)
            .child(currentUserId)

        val theirFollowerValues: MutableMap<String, Any> = mutableMapOf()
        theirFollowerValues["timestamp"] = timestamp
        theirFollowerValues["seen"] = false

        followerRef.updateChildren(theirFollowerValues).addOnFailureListener { err ->
            val errMessage = "$errorMessage: $err"

            showAlert(errMessage)
        }

        // Guarded by uid so repeated taps do not add the same user twice.
        if (!currentUserFollowing.any { it.uid == user.uid }) {
            currentUserFollowing.add(user)
        }

        setFollowingFollowersButtonLoading(false)

        // Re-reads both totals and restyles the button, which now shows Following because
        // currentUserFollowing contains the user.
        setupUserProfile()
    }

    /**
     * The title is built as the localized prompt, a space, the username and a question mark.
     * Button colors are set after show() because AlertDialog creates its buttons only when shown.
     */
    private fun showUnfollowAlert() {
        val stringBuilder: StringBuilder = StringBuilder()
        stringBuilder.append(getString(R.string.unfollow_user_alert_message))
        stringBuilder.append(" ")
        stringBuilder.append(user.username)
        stringBuilder.append("?")
        val alertMessage = stringBuilder.toString()

        val alertDialog = AlertDialog.Builder(requireActivity())
            .setTitle(alertMessage)
            .setPositiveButton(getString(R.string.unfollow_confirm)) { dialog, which ->
                unfollowUser()
            }
            .setNegativeButton(getString(R.string.cancel)) { dialog, which ->
                // Do nothing.
            }
            .create()

        alertDialog.show()

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(requireActivity(), R.color.darkRed))
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray69))
    }

    /**
     * Takes the uid from FirebaseAuth rather than the global currentUser. Both relationship nodes
     * are removed, but only the removal of the following entry is awaited. The local list and the
     * profile are refreshed only if that removal succeeds, while the loading state is cleared
     * either way.
     */
    private fun unfollowUser() {
        setFollowingFollowersButtonLoading(true)

        val followedUserId = user.uid
        val currentUserId = FirebaseAuth.getInstance().currentUser?.uid

        if (currentUserId == null) {
            setFollowingFollowersButtonLoading(false)
            return
        }

        // Create references for the followers and following data.
        val followerRef = FirebaseDatabase.getInstance()
            .getReference("followers")
            .child(followedUserId)
            .child(currentUserId)

        val followingRef = FirebaseDatabase.getInstance()
            .getReference("following")
            .child(currentUserId)
            .child(followedUserId)

        // Remove the follower and following relationship.
        followerRef.removeValue()
        followingRef.removeValue().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Unfollowing was successful.
                currentUserFollowing.removeIf { it.uid == followedUserId }
                setupUserProfile()
            }

            setFollowingFollowersButtonLoading(false)
        }
    }

    private fun setupListeners(view: View) {
        followingFollowersButtonRelativeLayout.setOnClickListener {
            clickOnFollowingFollowersButton()
        }

        // Both listeners are told before navigating. Back then pops the back stack if it has
        // entries and otherwise finishes the activity.
        backButton.setOnClickListener {
            profileBackInterface?.didUpdateUser(user, false)
            profileInterface?.didUpdateCurrentUser()

            val activity = context as FragmentActivity
            val sfm = activity.supportFragmentManager
            if (sfm.backStackEntryCount > 0) {
                sfm.popBackStack()
            } else {
                activity.finish()
            }
        }

        // Picks one of three menus: the owner's menu, the friend menu when currentUserFriends
        // contains the uid, or the non-friend menu.
        moreButton.setOnClickListener {
            if (isCurrentUser) {
                openCurrentUserOptions(view)
            } else if (currentUserFriends.any { it.uid == user.uid }) {
                openFriendOptions(view)
            } else {
                openNotFriendOptions(view)
            }
        }

        pastEventsButton.setOnClickListener {
            setupPastEvents()
        }

        upcomingEventsButton.setOnClickListener {
            setupUpcomingEvents()
        }

        followersLinearLayout.setOnClickListener {
            // The lists open only for the user's own profile or a mutual connection.
            // Both event lists are then scrolled back to the top.
            if (isConnection(user) || isCurrentUser) {
                // Passes the followers list as it is at tap time; fetchFollowers fills it
                // asynchronously, so an early tap can pass a partly filled list.
                val followersFragment: FollowersFragment = FollowersFragment.newInstance(user, followers)

                val transaction = (context as MainActivity).supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.none,
                    R.anim.none,
                    R.anim.slide_out_right
                )

                transaction.add(R.id.container, followersFragment)
                transaction.addToBackStack(null)

                transaction.commit()

                if (profileUpcomingEvents.isNotEmpty()) {
                    upcomingEventsRecyclerView.scrollToPosition(0)
                }

                if (profilePastEvents.isNotEmpty()) {
                    pastEventsRecyclerView.scrollToPosition(0)
                }
            }
        }

        // Same gate, transaction and scroll reset as the followers handler, but for the following
        // list.
        followingLinearLayout.setOnClickListener {
            if (isConnection(user) || isCurrentUser) {
                val followingFragment: FollowingFragment =
                    FollowingFragment.newInstance(user, following)

                val transaction = (context as MainActivity).supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.none,
                    R.anim.none,
                    R.anim.slide_out_right
                )

                transaction.add(R.id.container, followingFragment)
                transaction.addToBackStack(null)

                transaction.commit()

                if (profileUpcomingEvents.isNotEmpty()) {
                    upcomingEventsRecyclerView.scrollToPosition(0)
                }

                if (profilePastEvents.isNotEmpty()) {
                    pastEventsRecyclerView.scrollToPosition(0)
                }
            }
        }
    }

    /**
     * Bottom sheet for a user who is not a friend; its one action blocks or unblocks, depending on
     * whether the uid is already in currentUserBlockedUIDs.
     */
    private fun openNotFriendOptions(view: View?) {
        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)

        val bottomSheetView = LayoutInflater.from(context)
            .inflate(
                R.layout.bottom_sheet_userprofile_moreoptions_notfriend,
                view?.findViewById(R.id.linearLayout_notFriendMoreOptionsBottomSheet_UserProfileFragment)
            )

        // Label and action are chosen together, so the text always matches the BlockUserType
        // passed to blockUser.
        val blockUserTextView = bottomSheetView.findViewById<TextView>(R.id.blockUser_textView_notFriendMoreOptionsBottomSheet_UserProfileFragment)

        if (currentUserBlockedUIDs.contains(user.uid)) {
            blockUserTextView.text = getString(R.string.unblock_action)
            blockUserTextView.setOnClickListener {
                bottomSheetDialog.dismiss()
                blockUser(user, BlockUserType.Unblock)
            }
        } else {
            blockUserTextView.text = getString(R.string.block_action)
            blockUserTextView.setOnClickListener {
                bottomSheetDialog.dismiss()
                blockUser(user, BlockUserType.Block)
            }
        }

        bottomSheetView.findViewById<TextView>(R.id.cancel_textView_notFriendMoreOptionsBottomSheet_UserProfileFragment)
            .setOnClickListener {
                bottomSheetDialog.dismiss()
            }

        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.show()
    }

    /**
     * Block asks for confirmation, then writes users-blocked/{viewer}/{uid} and
     * users-blocked-from/{uid}/{viewer}, updates local state, clears the profile's events and
     * unfollows. Unblock removes the same two entries at once, without a dialog, and then
     * refreshes the profile and events.
     */
    fun blockUser(user: User, type: BlockUserType) {
        val ref1: Query
        val ref2: Query
        val alert: AlertDialog

        var blockUserError = getString(R.string.block_user_error)
        var unblockUserError = getString(R.string.unblock_user_error)
        // Throws NullPointerException if nobody is signed in.
        val currentUserID = currentUser!!.uid

        val uid = user.uid

        val timestamp = System.currentTimeMillis()

        // Single-entry maps keyed by uid, so updateChildren adds one child under the node and
        // leaves the other blocked entries in place.
        val blockValues: Map<String, Any> = mapOf(
            Pair(uid, timestamp)
        )

        val blockFromValue: Map<String, Any> = mapOf(
            Pair(currentUserID, timestamp)
        )

        when (type) {
            BlockUserType.Block -> {
                val blockUserTitle = getString(R.string.block_user)
                val blockUserMessage = getString(R.string.block_user_message)
                val positiveString = getString(R.string.block_action)
                val negativeString = getString(R.string.cancel)

                // Build the alert dialog
                alert = AlertDialog.Builder(context)
                    .setTitle(blockUserTitle)
                    .setMessage(blockUserMessage)
                    .setPositiveButton(positiveString) { dialog, which ->
                        val blockRef = FirebaseDatabase.getInstance().getReference("users-blocked").child(currentUserID)
                        blockRef.updateChildren(blockValues).addOnFailureListener { err ->
                            val message = "$blockUserError: $err"
                            showAlert(message)
                        }
                        val blockFromRef = FirebaseDatabase.getInstance().getReference("users-blocked-from").child(uid)
                        blockFromRef.updateChildren(blockFromValue).addOnFailureListener { err ->
                            val message = "$blockUserError: $err"
                            showAlert(message)
                        }
                        currentUserBlockedUIDs.add(user.uid)
                        // The uid is already in the blocked set here, so for another user's
                        // profile setUserEvents clears both lists and skips the fetch.
                        setUserEvents()
                        unfollowUser()
                        // Keeps an event only if it has co-hosts and its first co-host is not the
                        // blocked user. For example, an event hosted first by the blocked uid is
                        // dropped, and so is any event with an empty coHosts list.
                        events = events.filter { it.coHosts.isNotEmpty() && it.coHosts.first().uid != user.uid }.toMutableList()
                        currentUserBlockedUIDs.add(user.uid)
                    }
                    .setNegativeButton(negativeString, null)
                    .create()

                // The buttons exist only after the dialog is shown, so they are styled in the show
                // listener.
                alert.setOnShowListener {
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
                }

                alert.show()
            }

            BlockUserType.Unblock -> {
                // Unblock from blocking that I performed
                ref1 = FirebaseDatabase.getInstance().getReference("users-blocked").child(currentUserID).child(uid)
                // Each removal reports failure with an alert, but the local state below is updated
                // without waiting for either result.
                ref1.removeValue().addOnFailureListener { err ->
                    val message = "$unblockUserError: $err"
                    showAlert(message)
                }
                // Remove blocked user from blocked users from
                ref2 = FirebaseDatabase.getInstance().getReference("users-blocked-from").child(uid).child(currentUserID)
                ref2.removeValue().addOnFailureListener { err ->
                    val message = "$unblockUserError: $err"
                    showAlert(message)
                }
                // Replaces the global list with a new one without this uid, then restores counts,
                // the button and the event lists.
                currentUserBlockedUIDs = currentUserBlockedUIDs.filter { it != user.uid }.toMutableList()
                setupUserProfile()
                setUserEvents()
            }
        }
    }

    /**
     * Shows a dialog with a message and a single OK button that dismisses it. Text colors and
     * casing are applied in the show listener once the buttons exist.
     */
    fun showAlert(message: String) {
        val ok = getString(R.string.ok)

        // Build the alert dialog
        val alert = AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(ok, null) // The built-in close button.
            .create()

        // When the dialog is shown, set the button text colors and no all caps.
        alert.setOnShowListener {
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
            alert.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        }

        alert.show()
    }

    /**
     * An event counts as past only when now is strictly after its end date. One ending at this
     * exact moment, or later, goes to upcoming.
     */
    private fun handleEvent(event: Event) {
        if (Date().after(event.endDate)) {
            profilePastEvents.add(event)
        } else {
            profileUpcomingEvents.add(event)
        }
    }

    /**
     * On the owner's profile it fills the lists from the global events, and on anyone else's,
     * unless a block exists either way, from their public hosted events fetched in a coroutine.
     * The adapter notifications at the end run straight away, so for another user they run before
     * the fetch completes; the coroutine then rebuilds the adapters itself.
     */
    fun setUserEvents() {
        profilePastEvents.clear()
        profileUpcomingEvents.clear()

        if (isCurrentUser) {
            events.forEach { event ->
                if (globalGoingToEventIDs.contains(event.eventID)) {
                    handleEvent(event)
                    return@forEach
                }
                if (event.coHosts.any { it.uid == user.uid }) {
                    handleEvent(event)
                    return@forEach
                }
            }

            // Past events are sorted newest end date first and upcoming ones soonest end date
            // first; for example, end dates of 3 and 1 days ago list as 1, 3.
            profilePastEvents.sortByDescending { it.endDate }

            profileUpcomingEvents.sortBy { it.endDate }

            setupNumberEvents()
            // New adapters are built over the refilled lists, and the Upcoming tab is reselected
            // on each refresh.
            setupAdapters()
            setupUpcomingEvents()

        } else {
            if (!currentUserBlockedUIDs.contains(user.uid) && !currentUserBlockedFromUIDs.contains(user.uid)) {
                lifecycleScope.launch {
                    try {
                        val publicEventsHostingIDs = Database.fetchPublicEventsHostingIds(user.uid)
                        val unsplashClientID = "YOUR_UNSPLASH_ACCESS_KEY"
                        // Each detail request starts in its own async before awaitAll, so the
                        // requests run concurrently; events that come back null are dropped.
                        val deferredResults = publicEventsHostingIDs.map { eventID ->
                            async { fetchEventDetails(eventID, unsplashClientID) }
                        }
                        val fetchedEvents = deferredResults.awaitAll().filterNotNull()
                        val now = Date()
                        fetchedEvents.forEach { event ->
                            if (now > event.endDate) {
                                // The eventID check keeps an id that appears twice in the hosting
                                // list from showing twice.
                                if (!profilePastEvents.any { it.eventID == event.eventID }) {
                                    profilePastEvents.add(event)
                                }
                            } else {
                                if (!profileUpcomingEvents.any { it.eventID == event.eventID }) {
                                    profileUpcomingEvents.add(event)
                                }
                            }
                        }
                        profilePastEvents.sortByDescending { it.endDate }
                        profileUpcomingEvents.sortBy { it.endDate }
                        // Moves to the main dispatcher before touching views, then updates the
                        // count, rebuilds the adapters and selects Upcoming.
                        withContext(Dispatchers.Main) {
                            setupNumberEvents()
                            setupAdapters()
                            setupUpcomingEvents()
                        }
                    } catch (e: Exception) {
                        // A failure is only printed; the lists stay empty because they were
                        // cleared before the fetch.
                        System.out.println("Failed to fetch events: ${e.message}")
                    }
                }
            }
        }

        upcomingEventsAdapter?.notifyDataSetChanged()
        pastEventsAdapter?.notifyDataSetChanged()
    }

    /**
     * Same structure as openNotFriendOptions, using the friend layout and view ids; it is chosen
     * when currentUserFriends contains the profile uid.
     */
    private fun openFriendOptions(view: View?) {
        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)

        val bottomSheetView = LayoutInflater.from(context)
            .inflate(
                R.layout.bottom_sheet_userprofile_moreoptions_friend,
                view?.findViewById(R.id.linearLayout_friendMoreOptionsBottomSheet_UserProfileFragment)
            )

        val blockFriendTextView = bottomSheetView.findViewById<TextView>(R.id.blockFriend_textView_friendMoreOptionsBottomSheet_UserProfileFragment)

        if (currentUserBlockedUIDs.contains(user.uid)) {
            blockFriendTextView.text = getString(R.string.unblock_action)
            blockFriendTextView.setOnClickListener {
                bottomSheetDialog.dismiss()
                blockUser(user, BlockUserType.Unblock)
            }
        } else {
            blockFriendTextView.text = getString(R.string.block_action)
            blockFriendTextView.setOnClickListener {
                bottomSheetDialog.dismiss()
                blockUser(user, BlockUserType.Block)
            }
        }

        bottomSheetView.findViewById<TextView>(R.id.cancel_textView_friendMoreOptionsBottomSheet_UserProfileFragment)
            .setOnClickListener {
                bottomSheetDialog.dismiss()
            }

        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.show()
    }

    /**
     * Owner-only bottom sheet with edit profile, settings, log out and cancel actions; each action
     * dismisses the sheet first.
     */
    private fun openCurrentUserOptions(view: View?) {
        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialogTheme)

        val bottomSheetView = LayoutInflater.from(context)
            .inflate(
                R.layout.bottom_sheet_userprofile_moreoptions_current,
                view?.findViewById(R.id.linearLayout_currentMoreOptionsBottomSheet_UserProfileFragment)
            )

        bottomSheetView.findViewById<TextView>(R.id.editProfile_textView_currentMoreOptionsBottomSheet_UserProfileFragment)
            .setOnClickListener {
                bottomSheetDialog.dismiss()

                val editProfileFragment = EditProfileFragment.newInstance(false)
                // Setting the listener routes edits back to onCurrentUserUpdated.
                editProfileFragment.editProfileToUserProfileListener = this

                val bottomNav: BottomNavigationView = (context as MainActivity).findViewById(R.id.nav_view)
                bottomNav.visibility = View.GONE

                val transaction = (context as MainActivity).supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.none,
                    R.anim.none,
                    R.anim.slide_out_right
                )
                // Business accounts get EditBusinessProfileFragment instead; only the regular
                // editor has this fragment attached as its listener.
                transaction.add(R.id.container, if (currentUser?.accountType == AccountType.Business) EditBusinessProfileFragment.newInstance(false) else editProfileFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }
        bottomSheetView.findViewById<TextView>(R.id.settings_textView_currentMoreOptionsBottomSheet_UserProfileFragment)
            .setOnClickListener {
                bottomSheetDialog.dismiss()

                val settingsFragment = SettingsFragment.newInstance(false)

                // The bottom navigation is hidden while settings are open; onDestroyView of this
                // fragment decides its later visibility.
                val bottomNav: BottomNavigationView = (context as MainActivity).findViewById(R.id.nav_view)
                bottomNav.visibility = View.GONE

                val transaction = (context as MainActivity).supportFragmentManager.beginTransaction()
                transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.none,
                    R.anim.none,
                    R.anim.slide_out_right
                )
                transaction.add(R.id.container, settingsFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            }

        bottomSheetView.findViewById<TextView>(R.id.logOut_textView_currentMoreOptionsBottomSheet_UserProfileFragment)
            .setOnClickListener {
                bottomSheetDialog.dismiss()

                signOutOfFirebase()
            }

        bottomSheetView.findViewById<TextView>(R.id.cancel_textView_currentMoreOptionsBottomSheet_UserProfileFragment)
            .setOnClickListener {
                bottomSheetDialog.dismiss()
            }

        bottomSheetDialog.setContentView(bottomSheetView)
        bottomSheetDialog.show()
    }

    /**
     * Runs only after removeCurrentSessionFCMToken calls back. All database listeners are stopped,
     * then the global user is cleared, Firebase is signed out and the activity's data is removed.
     * Finally MainActivity is restarted with CLEAR_TASK and NEW_TASK, which empties the task's
     * back stack.
     */
    private fun signOutOfFirebase() {
        removeCurrentSessionFCMToken {
            // Reset data objects to notify listeners and cleanup database listeners.

            // Following & Followers.
            FollowersManager.stopListening()
            FollowingManager.stopListening()

            // Payment access.
            PaymentPendingManager.stopListening()
            PaymentAcceptedManager.stopListening()

            // Event access.
            AccessPendingManager.stopListening()
            AccessAcceptedManager.stopListening()

            // Events.
            EventsGoingManager.stopListening()
            EventsInvitedManager.stopListening()
            EventsHostingManager.stopListening()

            currentUser = null

            FirebaseAuth.getInstance().signOut()

            val activity: MainActivity = getActivity() as MainActivity
            activity.removeAllData()

            val handler = Handler(Looper.getMainLooper())
            // Posting defers the restart to a later pass of the main looper, after the sign-out
            // steps above have finished.
            handler.post {
                val intent = Intent(getActivity(), MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

                startActivity(intent)
            }
        }
    }

    /**
     * Shows the past-events grid, hides the list and swaps the selected style onto the Past
     * button.
     */
    private fun setupPastEvents() {
        postType = PostType.Past

        pastEventsRecyclerView.visibility = View.VISIBLE
        upcomingEventsRecyclerView.visibility = View.GONE

        val primary2d = ContextCompat.getColor(context as FragmentActivity, R.color.colorPrimary2d)

        pastEventsButton.background = selectedBackground
        pastEventsButton.setTextColor(primary2d)
        upcomingEventsButton.setBackgroundColor(Color.TRANSPARENT)
        upcomingEventsButton.setTextColor(Color.WHITE)
    }

    /**
     * Mirror of setupPastEvents; setUserEvents calls this after each refresh so the view opens on
     * Upcoming.
     */
    internal fun setupUpcomingEvents() {
        postType = PostType.Upcoming

        upcomingEventsRecyclerView.visibility = View.VISIBLE
        pastEventsRecyclerView.visibility = View.GONE

        val primary2d = ContextCompat.getColor(context as FragmentActivity, R.color.colorPrimary2d)

        upcomingEventsButton.background = selectedBackground
        upcomingEventsButton.setTextColor(primary2d)
        pastEventsButton.setBackgroundColor(Color.TRANSPARENT)
        pastEventsButton.setTextColor(Color.WHITE)
    }

    /**
     * Loads the profile user's photo only when the URL passes isValidUrl; otherwise the view keeps
     * whatever the layout gives it. On success the image is made circular and its padding removed;
     * on error the placeholder stays.
     */
    private fun loadUserProfileImage() {
        val profileImageURL = user.profileImageURL

        if (profileImageURL.isValidUrl()) {
            Picasso.get()
                .load(profileImageURL)
                .placeholder(R.drawable.ic_placeholder_person)
                .into(profileImageView, object : Callback {
                    override fun onSuccess() {
                        // Using the extension function to make the ImageView circular.
                        profileImageView.makeCircular()
                        // Reset padding after loading.
                        profileImageView.setPadding(0, 0, 0, 0)
                    }
                    override fun onError(e: Exception?) {
                        // Keep the placeholder displayed.
                    }
                })
        }
        // Enable clipToOutline on the view.
        profileImageView.clipToOutline = true
    }

    /**
     * Restores the bottom navigation from the shouldShowBottomBar argument; missing arguments
     * count as false, which hides it.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false

        requireActivity()
            .findViewById<BottomNavigationView>(R.id.nav_view)
            .visibility = if (!shouldShowBottomBar) View.GONE else View.VISIBLE
    }

    //endregion

    //region User Profile Setup

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Does nothing when nobody is signed in. Otherwise it decides whether the profile is the
     * viewer's own, then loads the image, the profile details and the events in that order.
     */
    private fun setUpCurrentUser() {
        if (currentUser != null) {
            val currentUserID: String = currentUser!!.uid

            isCurrentUser = currentUserID == user?.uid

            loadUserProfileImage()
            setupUserProfile()
            setUserEvents()
        }
    }

    /**
     * Priority order: own profile hides the button; a block in either direction hides it;
     * following the user shows Following; otherwise Follow. isConnection implies
     * currentUserFollowsThisUser, so a user who only follows the viewer still sees Follow.
     */
    private fun setupFollowerFollowingButton() {
        if (currentUser != null) {
            println("isConnection(user = user) is ${isConnection(user = user)}")

            if (isCurrentUser) {
                setupCurrentUserStyle()
            } else if (currentUserBlockedUIDs.contains(user.uid) || currentUserBlockedFromUIDs.contains(user.uid)) {
                setupBlockedStyle()
            } else if (isConnection(user) || currentUserFollowsThisUser()) {
                setupFollowingStyle()
            } else {
                setupFollowStyle()
            }
        }
    }

    /**
     * On the viewer's own profile there is no follow button, and both count areas are enabled and
     * shown white.
     */
    private fun setupCurrentUserStyle() {
        followingLinearLayout.isEnabled = true
        followersLinearLayout.isEnabled = true
        followingFollowersButtonRelativeLayout.visibility = View.GONE

        enableFollowers()
        enableFollowing()
    }

    private fun setupBlockedStyle() {
        followingFollowersButtonRelativeLayout.visibility = View.GONE
    }

    private fun setupFollowStyle() {
        followingFollowersButtonRelativeLayout.visibility = View.VISIBLE
        followingFollowersButtonTextView.visibility = View.VISIBLE

        // The same dark text color is used on both the yellow Follow background and the gray
        // Following background.
        followingFollowersButtonTextView.setTextColor(Color.rgb(29, 29, 29))
        followingFollowersButtonTextView.text = getString(R.string.follow_button_title)
        followingFollowersButtonRelativeLayout.background = yellowBackground
    }

    private fun setupFollowingStyle() {
        followingFollowersButtonRelativeLayout.visibility = View.VISIBLE
        followingFollowersButtonTextView.visibility = View.VISIBLE

        followingFollowersButtonTextView.setTextColor(Color.rgb(29, 29, 29))
        followingFollowersButtonTextView.text = getString(R.string.following_button_title)
        followingFollowersButtonRelativeLayout.background = grayBackground
    }

    /**
     * Gray marks counts whose lists cannot be opened; the tap handlers use the same
     * self-or-connection rule that setupUserProfile uses to choose gray or white.
     */
    private fun disableFollowers() {
        followersTextView.setTextColor(Color.GRAY)
        numberFollowersTextView.setTextColor(Color.GRAY)
    }

    private fun disableFollowing() {
        followingTextView.setTextColor(Color.GRAY)
        numberFollowingTextView.setTextColor(Color.GRAY)
    }

    private fun enableFollowers() {
        followersTextView.setTextColor(Color.WHITE)
        numberFollowersTextView.setTextColor(Color.WHITE)
    }

    private fun enableFollowing() {
        followingTextView.setTextColor(Color.WHITE)
        numberFollowingTextView.setTextColor(Color.WHITE)
    }

    /**
     * Reads followers/{uid} once. The total is always taken from the child count, but the list is
     * only filled for the owner or a mutual connection. In that case addFollower runs for each
     * follower id, sharing one counter and the completion.
     */
    private fun fetchFollowers(user: User, completion: (Boolean) -> Unit) {
        followers.clear()

        val followersRef = FirebaseDatabase.getInstance().getReference("followers").child(user.uid)
        followersRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing node means no followers, so totalFollowers is reset to 0 before
                // completing.
                if (!snapshot.exists()) {
                    totalFollowers = 0
                    completion(true)
                    return
                }

                totalFollowers = snapshot.childrenCount.toInt()
                // A mutable Int box shared by all the launched coroutines for this fetch.
                val count = Ref.IntRef()

                if (!isConnection(user) && !isCurrentUser) {
                    completion(true)
                    return
                }

                // If the node's value is not a map, the fetch completes without loading any
                // profiles.
                val followersMap = snapshot.value as? Map<String, Any> ?: return completion(true)

                // The destructuring takes only the entry key, which is the follower's uid.
                for ((key) in followersMap) {
                    lifecycleScope.launch {
                        addFollower(this, count, completion, key)
                    }
                }
            }
            // Reports false, but the callers in setupUserProfile ignore the flag and still write
            // the current total.
            override fun onCancelled(error: DatabaseError) {
                completion(false)
            }
        })
    }

    private fun fetchFollowing(user: User, completion: (Boolean) -> Unit) {
        following.clear()

        val followingRef = FirebaseDatabase.getInstance().getReference("following").child(user.uid)
        followingRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing node keeps the old total, and profiles load only for self or a
                // mutual connection.
                if (!snapshot.exists()) {
                    completion(true)
                    return
                }

                // With three following entries the total is 3, even when the viewer is not allowed
                // to load the list itself.
                totalFollowing = snapshot.childrenCount.toInt()
                val count = Ref.IntRef()

                if (!isConnection(user) && !isCurrentUser) {
                    completion(true)
                    return
                }

                val followingMap = snapshot.value as? Map<String, Any> ?: return completion(true)

                for ((key) in followingMap) {
                    lifecycleScope.launch {
                        addFollowing(this, count, completion, key)
                    }
                }
            }
            override fun onCancelled(error: DatabaseError) {
                completion(false)
            }
        })
    }

    /**
     * When no block exists either way, both totals are fetched and written to the labels by the
     * completions; otherwise all three counts show "0". Button style, username, name, bio and
     * count colors are then set at once, not after the fetches.
     */
    private fun setupUserProfile() {
        if (!currentUserBlockedUIDs.contains(user.uid) && !currentUserBlockedFromUIDs.contains(user.uid)) {
            fetchFollowers(user) {
                // Completion logic (when fetchFollowers is done)
                numberFollowersTextView.text = "${totalFollowers}"
            }

            fetchFollowing(user) {
                // Completion logic (when fetchFollowing is done)
                numberFollowingTextView.text = "${totalFollowing}"
            }
        } else {
            numberEventsTextView.text = "0"
            numberFollowersTextView.text = "0"
            numberFollowingTextView.text = "0"
        }

        setupFollowerFollowingButton()
        setupNavigationButtons()

        nameTextView.text = user.name

        bioTextView.text = user.bio

        if (isCurrentUser || isConnection(user)) {
            enableFollowers()
            enableFollowing()
        } else {
            disableFollowers()
            disableFollowing()
        }
    }

    /**
     * The total is the sum of both lists; for example, 3 past and 2 upcoming events show "5".
     */
    internal fun setupNumberEvents() {
        val totalEvents = profilePastEvents.count() + profileUpcomingEvents.count()
        numberEventsTextView.text = "${totalEvents}"
    }

    private fun setupNavigationButtons() {
        usernameTextView.text = user.username
    }

    /**
     * Builds an Event from a raw dictionary through Database.createEvent; any Throwable, including
     * errors, becomes a null result.
     */
    suspend fun fetchBusinessPost(eventGoingID: String, eventDict: Map<String, Any>): Event? {
        return try {
            val unsplashClientID = "YOUR_UNSPLASH_ACCESS_KEY"
            Database.createEvent(eventDict, eventGoingID, unsplashClientID)
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Same split as handleEvent: strictly later than the end date means past, so an end date equal
     * to now stays upcoming.
     */
    fun processEvent(event: Event) {
        val eventEndDate = event.endDate
        val currentDate = Date()

        if (currentDate > eventEndDate) {
            profilePastEvents.add(event)
        } else {
            profileUpcomingEvents.add(event)
        }
    }

    /**
     * Removes the event by id from both lists so the shared adapters drop it on the next notify.
     */
    override fun onEventDeleted(eventId: String) {
        profilePastEvents.removeAll { it.eventID == eventId }
        profileUpcomingEvents.removeAll { it.eventID == eventId }

        pastEventsAdapter?.notifyDataSetChanged()
        upcomingEventsAdapter?.notifyDataSetChanged()
    }

    /**
     * The image is reloaded from the profile user's URL, while the texts are taken from the global
     * currentUser.
     */
    override fun onCurrentUserUpdated() {
        loadUserProfileImage()

        if (currentUser != null) {
            nameTextView.text = currentUser!!.name
            bioTextView.text = currentUser!!.bio
            usernameTextView.text = currentUser!!.username
        }
    }

    /**
     * Has an empty body, so an edited event keeps showing its earlier data in both lists until
     * setUserEvents runs again.
     */
    override fun onEventUpdated(event: Event) {

    }
}
