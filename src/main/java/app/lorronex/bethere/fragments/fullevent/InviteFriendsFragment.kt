/*
 * Lets the current user choose friends to request as invitees for an event and saves the choice to
 * the Firebase Realtime Database. onCreateView binds the views and starts a coroutine that loads
 * this user's earlier requests, all requests for the event and the already-invited IDs, then
 * fetchUsers builds the friend lists and attaches both adapters. Taps in either list go through
 * handleRequest or deleteRequest, which keep suggestedUsers, filteredSuggestedUsers and
 * requestedUsers in step and re-check whether Done should be enabled. handleDone writes two
 * database nodes with one shared timestamp and closes the screen when the multi-path update
 * succeeds.
 */
package app.lorronex.bethere.fragments.fullevent

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.currentUserFriends
import app.lorronex.bethere.activities.createevent.FlexboxItemDecoration
import app.lorronex.bethere.adapters.InviteFriendsAdapter
import app.lorronex.bethere.adapters.InviteFriendsAdapterInterface
import app.lorronex.bethere.adapters.RequestedFriendsAdapter
import app.lorronex.bethere.adapters.RequestedFriendsAdapterInterface
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import app.lorronex.bethere.utils.hideKeyboard

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the callback target for both adapters: InviteFriendsAdapter reports toggles through
 * handleRequest and RequestedFriendsAdapter reports removals through deleteRequest.
 */
class InviteFriendsFragment: Fragment(), InviteFriendsAdapterInterface, RequestedFriendsAdapterInterface {
    private lateinit var doneTextView: TextView
    private lateinit var doneProgressBar: ProgressBar
    private lateinit var searchBarEditText: EditText
    private lateinit var backButton: Button
    private var suggestedUsersRecyclerView: RecyclerView? = null
    private var requestedInvitesRecyclerView: RecyclerView? = null
    private lateinit var event: Event
    private var suggestedAdapter: InviteFriendsAdapter? = null
    private var requestedInvitesAdapter: RequestedFriendsAdapter? = null
    private var isDoneButtonLoading = false
    /**
     * Passed by reference to InviteFriendsAdapter in setupSuggestedAdapter, so the adapter holds
     * whichever list instance this field holds at that moment.
     */
    var alreadyInvitedUserIds = ArrayList<String>()
    private var currentFirebaseUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    /**
     * Working selection; it is the same list instance the RequestedFriendsAdapter displays, so it
     * is changed in place after setup and compared against alreadyRequestedByCurrentUserUIDs to
     * detect edits.
     */
    private var requestedUsers = ArrayList<User>()
    /**
     * Same instance as the suggested adapter's data; the search listener clears and refills it
     * instead of reassigning it, so the adapter keeps seeing the current contents.
     */
    private var filteredSuggestedUsers = ArrayList<User>()
    private var suggestedUsers = ArrayList<User>()
    /**
     * IDs requested by anyone for this event; used when saving to find users the current user has
     * deselected.
     */
    private var totalAlreadyRequestedUIDs = ArrayList<String>()
    private var alreadyRequestedByCurrentUserUIDs = ArrayList<String>()
    /**
     * Maps each requested uid to its node data, whose "userWhoInvited" entry maps inviter uids to
     * timestamps; read when deciding whether to delete a whole node or only this user's entry.
     */
    private var totalAlreadyRequestedDictionary: Map<String, Any?> = mapOf()

    companion object {
        // event is read back in onCreate and shouldShowBottomBar in onDestroyView; Event and the
        // User list must be Serializable to go into the Bundle.
        fun newInstance(event: Event, participants: ArrayList<User>, shouldShowBottomBar: Boolean): InviteFriendsFragment {
            val iFF = InviteFriendsFragment()
            val args = Bundle().apply {
                putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                putSerializable("participants", participants)
                putSerializable("event", event)
            }
            iFF.arguments = args
            return iFF
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // API 33 added the typed getSerializable overload; older versions need the untyped
            // call plus a cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                event = it.getSerializable("event", Event::class.java) as Event
            } else {
                event = it.getSerializable("event") as Event
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_invite_friends, container, false)
        view.apply {
            doneTextView = findViewById(R.id.done_textView_InviteFriendsFragment)
            doneProgressBar = findViewById(R.id.done_progressBar_InviteFriendsFragment)
            searchBarEditText = findViewById(R.id.searchBar_editText_InviteFriendsFragment)
            backButton = findViewById(R.id.back_button_InviteFriendsFragment)
            suggestedUsersRecyclerView = findViewById(R.id.searchResults_recyclerView_InviteFriendsFragment)
            suggestedUsersRecyclerView?.layoutManager = LinearLayoutManager(this@InviteFriendsFragment.context)
            requestedInvitesRecyclerView = findViewById(R.id.invitedUsers_recyclerView_InviteFriendsFragment)
            // Requested users appear as bubbles that flow left to right in rows and wrap, spaced
            // by the decoration.
            requestedInvitesRecyclerView?.addItemDecoration(FlexboxItemDecoration(16))
            val flexboxLayoutManager = FlexboxLayoutManager(this@InviteFriendsFragment.context).apply {
                flexDirection = FlexDirection.ROW
                justifyContent = JustifyContent.FLEX_START
            }
            requestedInvitesRecyclerView?.layoutManager = flexboxLayoutManager
        }

        // Must run after the findViewById calls above, because the listeners touch the lateinit
        // view fields.
        setupListeners()

        // fetch invited user ids
        if (currentUser != null) {
            // Each fetch has its own try, so one failure leaves that list empty and the rest still
            // load, except this user's own requests: without them nothing loads, so saving cannot
            // overwrite them. fetchUsers runs last because it reads alreadyRequestedByCurrentUserUIDs to
            // mark and preselect friends.
            lifecycleScope.launch {
                try {
                    alreadyRequestedByCurrentUserUIDs.clear()
                    alreadyRequestedByCurrentUserUIDs = ArrayList(Database.fetchRequestedInvitedUsersByUser(event.eventID, currentUser!!.uid))
                } catch (e: Exception) {
                    return@launch
                }
                try {
                    totalAlreadyRequestedDictionary = Database.fetchTotalRequestedInvitedUsersDictionary(event.eventID)
                } catch (e: Exception) {
                    // skip
                }
                try {
                    alreadyInvitedUserIds.clear()
                    // The fetched list replaces the field here, which is why the suggested adapter
                    // is only created afterwards in fetchUsers.
                    alreadyInvitedUserIds = ArrayList(Database.fetchInvitedUserIDs(event.eventID))
                } catch (e: Exception) {
                    // skip
                }
                try {
                    totalAlreadyRequestedUIDs.clear()
                    // Filled in place rather than reassigned; updateRequestedInvitedUsers later
                    // walks this list to find deselected users.
                    val requestedUsersIds = ArrayList(Database.fetchTotalRequestedInvitedUsersIds(event.eventID))
                    println("requestedUsersIds are $requestedUsersIds")
                    totalAlreadyRequestedUIDs.addAll(requestedUsersIds)
                } catch (e: Exception) {
                    // skip
                }
                // lifecycleScope runs on the main dispatcher by default, so the network calls
                // above are suspend calls and fetchUsers can touch views.
                fetchUsers()
            }
        }

        return view
    }

    /**
     * Builds the three lists from currentUserFriends. The map returns the same friend objects, so
     * setting hasBeenRequestedForEvent changes the shared friend objects too. Example: friends A,
     * B, C with earlier requests [B] gives requestedUsers [B], B flagged true and A, C false.
     */
    private suspend fun fetchUsers() {
        // fetch user's friends first
        val friends =
            currentUserFriends.map { friend ->
                // update hasBeenRequestedForEvent
                friend.hasBeenRequestedForEvent = alreadyRequestedByCurrentUserUIDs.contains(friend.uid)
                friend
            }

        // prefill already invited
        requestedUsers = ArrayList(friends.filter { friend ->
            alreadyRequestedByCurrentUserUIDs.contains(friend.uid)
        })

        // Appends, so a second call without clearing suggestedUsers would list every friend twice.
        suggestedUsers.addAll(friends)

        // sort
        if (suggestedUsers.size > 1) {
            // Plain String ordering is case-sensitive, so "Zed" sorts before "bob".
            suggestedUsers.sortBy { it.username }
        }

        // separate list so that filtering keeps the full list intact
        filteredSuggestedUsers = ArrayList(suggestedUsers)

        // setup adapters
        withContext(Dispatchers.Main) {
            setupSuggestedAdapter()
            setupInvitedUsersAdapter()
            // With requestedUsers just built from the loaded IDs, the sets match and Done starts
            // disabled.
            updateDoneButtonState()
        }
    }

    /**
     * Compares as sets, so order is ignored. Example: loaded [a, b] and selection [b, a] leaves
     * Done disabled; removing b enables it.
     */
    fun updateDoneButtonState() {
        val currentUserIds = requestedUsers.map { it.uid }.toSet()
        val originalIds = alreadyRequestedByCurrentUserUIDs.toSet()
        val hasChanges = currentUserIds != originalIds

        doneTextView.isEnabled = hasChanges
    }

    private fun setupInvitedUsersAdapter() {
        if (currentUser != null) {
            // Gets the requestedUsers instance itself, so later in-place edits plus
            // notifyDataSetChanged are enough to refresh the bubbles.
            requestedInvitesAdapter = RequestedFriendsAdapter(context as FragmentActivity, currentUser!!, requestedUsers)
            requestedInvitesAdapter!!.apply {
                useInterface(this@InviteFriendsFragment)
            }
            requestedInvitesRecyclerView?.adapter = requestedInvitesAdapter
        }
    }

    private fun setupSuggestedAdapter() {
        // The list given here is what the search listener refills and what handleRequest and
        // deleteRequest edit in place.
        suggestedAdapter = InviteFriendsAdapter(context as FragmentActivity, filteredSuggestedUsers, alreadyInvitedUserIds)
        suggestedAdapter!!.apply {
            useInterface(this@InviteFriendsFragment)
        }

        suggestedUsersRecyclerView?.adapter = suggestedAdapter
    }

    /**
     * Swaps the Done text for a spinner while the save is running and back again afterwards.
     */
    private fun setDoneButtonLoading(loading: Boolean) {
        isDoneButtonLoading = loading

        if (loading) {
            doneTextView.visibility = View.GONE
            doneProgressBar.visibility = View.VISIBLE
        } else {
            doneTextView.visibility = View.VISIBLE
            doneProgressBar.visibility = View.GONE
        }
    }

    /**
     * An unchanged selection closes the screen without writing anything.
     */
    private fun handleDone() {
        val currentUserIds = requestedUsers.map { it.uid }.toSet()
        val originalIds = alreadyRequestedByCurrentUserUIDs.toSet()

        if (currentUserIds == originalIds) {
            closeFragment()
            return
        }

        setDoneButtonLoading(true)

        // One timestamp for both nodes so the per-user record and the per-event record carry the
        // same value.
        val timestamp = System.currentTimeMillis()

        // update the requested-invited-users-from-user and requested-invited-users nodes
        updateRequestedInvitedUsersFromUser(event.eventID, timestamp)
        // Both writes start without waiting on each other; only the completion of this second
        // update resets the spinner and closes the screen.
        updateRequestedInvitedUsers(event.eventID, timestamp)
    }

    /**
     * setValue replaces the whole requested-invited-users-from-user/uid/eventID child with a map
     * of selected uid to timestamp, so deselected users disappear from this node without explicit
     * deletes.
     */
    private fun updateRequestedInvitedUsersFromUser(eventID: String, timestamp: Long) {
        // Dictionary data for current user ID
        val requestedIdsData = requestedUsers.associate { it.uid to timestamp }

        // Database reference for current user's requested-invited-users-from-user
        val currentUserRef = FirebaseDatabase.getInstance().reference
            .child("requested-invited-users-from-user")
            .child(currentUser!!.uid)
            .child(eventID)

        // Update the current user's requested users list
        currentUserRef.setValue(requestedIdsData)
    }

    /**
     * Sends one multi-path update under requested-invited-users/eventID, where each key is a
     * relative path and a null value deletes that path. Every selected user gets this user's
     * timestamp under userWhoInvited and seen reset to false, even if they were already requested.
     */
    fun updateRequestedInvitedUsers(eventID: String, timestamp: Long) {
        val requestedIds = requestedUsers.map { it.uid }

        val requestedInvitedUsersRef = FirebaseDatabase.getInstance().reference
            .child("requested-invited-users")
            .child(eventID)

        val updatesMap = mutableMapOf<String, Any?>()

        // set seen to false
        for (requestedUserId in requestedIds) {
            updatesMap["$requestedUserId/userWhoInvited/${currentUser!!.uid}"] = timestamp
            updatesMap["$requestedUserId/seen"] = false
        }

        // delete/update de-selected users
        for (previousUid in totalAlreadyRequestedUIDs) {
            if (!requestedIds.contains(previousUid)) {
                // check if it has multiple users who have requested this user
                val userData = totalAlreadyRequestedDictionary[previousUid] as? Map<String, Any>
                if (userData != null) {
                    // if it has multiple users who have requested this user, remove current user from userWhoRequested list
                    // otherwise, delete the whole node
                    val userWhoRequested =
                        userData["userWhoInvited"] as? Map<*, *>
                    // Only nodes that list the current user as an inviter are touched, so requests
                    // made solely by other users stay as they are.
                    if (userWhoRequested != null && userWhoRequested.containsKey(currentUser!!.uid)) {
                        // Given containsKey above, a size of at most one means the current user is
                        // the only inviter.
                        if (userWhoRequested.size <= 1) {
                            updatesMap[previousUid] = null
                        } else {
                            updatesMap["$previousUid/userWhoInvited/${currentUser!!.uid}"] = null
                        }
                    }
                }

            }
        }

        // Both branches hide the spinner; only success closes the screen, so after a failure the
        // user stays here with the same selection.
        requestedInvitedUsersRef.updateChildren(updatesMap) { error, ref ->
            if (error != null) {
                setDoneButtonLoading(false)
                // fail
            } else {
                setDoneButtonLoading(false)
                closeFragment()
            }
        }
    }

    private fun setupListeners() {
        doneTextView.setOnClickListener {
            handleDone()
        }
        searchBarEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Case-insensitive substring match in the default locale, run against the full
            // suggestedUsers list. Example: "an" matches "Dana" and "ANN"; clearing the box
            // restores every friend in sorted order.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.d("onTextChanged", "onTextChanged... s is $s")
                val searchText = s.toString()

                if (searchText.isEmpty()) {
                    filteredSuggestedUsers.clear()
                    filteredSuggestedUsers.addAll(suggestedUsers)
                } else {
                    val performedSearch = suggestedUsers.filter { item ->
                        item.username.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))
                    }

                    filteredSuggestedUsers.clear()
                    filteredSuggestedUsers.addAll(performedSearch)
                }

                suggestedAdapter?.notifyDataSetChanged()
            }
        })
        backButton.setOnClickListener {
            closeFragment()
        }
    }

    /**
     * Pops the top back-stack entry when there is one, otherwise finishes the hosting activity;
     * the casts require the host to be a FragmentActivity.
     */
    private fun closeFragment() {
        hideKeyboard(context as FragmentActivity)

        val fm = (context as FragmentActivity).supportFragmentManager

        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
        } else {
            (context as FragmentActivity).finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // A missing argument reads as false, so the bar is hidden.
        val wantsToShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") == true

        // show bottom navigation bar
        val navBar = requireActivity().findViewById<BottomNavigationView>(R.id.nav_view)
        navBar.visibility = if (wantsToShowBottomBar) View.VISIBLE else View.GONE
    }

    /**
     * Empties the list at once and replaces the field with the fetched list later, from a
     * coroutine not tied to this fragment's lifecycle.
     */
    private fun fetchAlreadyInvitedUserIds() {
        if (currentUser != null) {
            alreadyInvitedUserIds.clear()
            GlobalScope.launch {
                try {
                    alreadyInvitedUserIds = ArrayList(Database.fetchInvitedUserIDs(event.eventID))
                } catch (e: Exception) {
                    // skip
                }
            }
        }
    }

    /**
     * Flips the tapped user's flag, puts that object back at the same index in both suggestion
     * lists, then adds it to or removes it from requestedUsers. Example: tapping unrequested C
     * flags it true and appends C, so bubbles appear in tap order.
     */
    override fun handleRequest(user: User, position: Int) {
        // user who tapped an invite button in the search bar
        user.hasBeenRequestedForEvent = !user.hasBeenRequestedForEvent
        // add/remove typed user in "suggestedUsers"
        val selectedUserIndex = suggestedUsers.indexOfFirst { it.uid == user.uid }
        if (selectedUserIndex != -1) {
            suggestedUsers.removeAt(selectedUserIndex)
        }
        // Reinserting at the old index keeps the sorted order of the list.
        suggestedUsers.add(selectedUserIndex, user)

        // add/remove same user in "filteredSuggestedUsers"
        val selectedUserIndex2 = filteredSuggestedUsers.indexOfFirst { it.uid == user.uid }
        if (selectedUserIndex2 != -1) {
            filteredSuggestedUsers.removeAt(selectedUserIndex2)
        }
        filteredSuggestedUsers.add(selectedUserIndex2, user)

        suggestedAdapter?.notifyDataSetChanged()

        // now add/remove user to requestedUsers
        if (! user.hasBeenRequestedForEvent) {
            // remove user
            val previousUIndex = requestedUsers.indexOfFirst { it.uid == user.uid }
            if (previousUIndex != -1) {
                requestedUsers.removeAt(previousUIndex)
                // Refreshes only when a user was really removed, so a second remove for the same
                // uid changes nothing.
                requestedInvitesRecyclerView?.adapter?.notifyDataSetChanged()
            }
        } else {
            // add user
            requestedUsers.add(user)
            requestedInvitesRecyclerView?.adapter?.notifyDataSetChanged()
        }

        updateDoneButtonState()
    }

    /**
     * Handles the "x" on a bubble: clears the flag, puts the user back into suggestedUsers at its
     * index, then drops the user from requestedUsers.
     */
    override fun deleteRequest(user: User, position: Int) {
        // user who tapped the "x" on an invited user bubble
        user.hasBeenRequestedForEvent = false
        // update "suggestedUsers"
        val selectedUserIndex = suggestedUsers.indexOfFirst { it.uid == user.uid }
        if (selectedUserIndex != -1) {
            suggestedUsers.removeAt(selectedUserIndex)
        }
        suggestedUsers.add(selectedUserIndex, user)

        // update same user in "filteredSuggestedUsers"
        val selectedUserIndex2 = filteredSuggestedUsers.indexOfFirst { it.uid == user.uid }
        if (selectedUserIndex2 != -1) {
            filteredSuggestedUsers.removeAt(selectedUserIndex2)
            // Replaced only when present, because the current search may hide this user from the
            // filtered list.
            filteredSuggestedUsers.add(selectedUserIndex2, user)
        }

        suggestedAdapter?.notifyDataSetChanged()

        // now remove user from "requestedUsers"
        val previousUIndex = requestedUsers.indexOfFirst { it.uid == user.uid }
        if (previousUIndex != -1) {
            requestedUsers.removeAt(previousUIndex)
            requestedInvitesRecyclerView?.adapter?.notifyDataSetChanged()
        }

        // Done is re-checked after each change, so removing the last added user again disables
        // Done when the selection matches the loaded one.
        updateDoneButtonState()
    }
}
