/*
 * Shows an event's participants and its pending invite requests in two switchable lists, and lets
 * the event host accept or decline requests. Creation reads the event and the participant list
 * from the arguments bundle, and view creation starts two loads: requests, filtered by whether the
 * current user is the host, and invited users. Each load fills a shared list from three sources:
 * the current user, the cached friend list, or a per-user database fetch run in its own coroutine.
 * Once each load's loop ends, it builds the matching adapter on that list. The adapters call back
 * into the accept and remove handlers, which write to Firebase, edit the lists in memory and
 * refresh both adapters.
 */
package app.lorronex.bethere.fragments.fullevent

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.currentUserFriendRequestsIDs
import app.lorronex.bethere.currentUserFriends
import app.lorronex.bethere.currentUserFriendsRequestedIDs
import app.lorronex.bethere.adapters.ParticipantsAdapter
import app.lorronex.bethere.adapters.ParticipantsAdapterInterface
import app.lorronex.bethere.adapters.ParticipantsRequestAdapter
import app.lorronex.bethere.adapters.ParticipantsRequestAdapterInterface
import app.lorronex.bethere.fragments.profile.old.VerticalSpaceItemDecoration
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.FirebaseDatabase

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the callback target for both adapters, which receive it through useInterface when they
 * are built.
 */
class ParticipantsFragment : Fragment(), ParticipantsAdapterInterface,
    ParticipantsRequestAdapterInterface {
    
    /**
     * Read from the arguments in onCreate, so every later use needs the fragment to come from
     * newInstance; unset lateinit fields throw on first access.
     */
    private lateinit var participants: ArrayList<User>
    private lateinit var event: Event
    private lateinit var backButton: Button
    private lateinit var participantsRecyclerView: RecyclerView
    private lateinit var requestsRecyclerView: RecyclerView
    private lateinit var toggleLinearLayout: LinearLayout
    private lateinit var participantsButton: Button
    private lateinit var requestsButton: Button
    /**
     * Loaded once in onCreate and applied to whichever toggle button is selected, so both buttons
     * share one Drawable instance.
     */
    private var selectedBackground: Drawable? = null
    private var participantsAdapter: ParticipantsAdapter? = null
    private var requestsAdapter: ParticipantsRequestAdapter? = null
    
    
    /**
     * These lists are handed to the adapters at construction and then changed in place, with
     * notifyDataSetChanged calls after each change.
     */
    val invitedUsers: ArrayList<User> = ArrayList()
    val requestedUsers: ArrayList<User> = ArrayList()
    
    /**
     * Written by setupParticipants and setupRequests to record which list is on screen.
     */
    private var participantsViewType = ParticipantsViewType.Participants
    /**
     * Holds the raw request dictionary keyed by requesting user uid; only
     * fetchInviteRequestsForHost assigns it, because the non-host path reads into a local of the
     * same name, so outside the host path it stays empty.
     */
    private var requestedUsersIds: Map<String, Any?> = emptyMap()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The keys match those written by newInstance; with no arguments bundle, participants
            // and event stay unset.
            participants = it.getSerializable("participants") as ArrayList<User>
            event = it.getSerializable("event") as Event
        }
        selectedBackground = ResourcesCompat.getDrawable(resources, R.drawable.selected_segmented_control_background, null)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_participants, container, false)
        
        backButton = view.findViewById(R.id.back_button_ParticipantsFragment)
        toggleLinearLayout = view.findViewById(R.id.toggle_linearLayout_ParticipantsFragment)
        participantsButton = view.findViewById(R.id.participants_button_ParticipantsFragment)
        requestsButton = view.findViewById(R.id.requests_button_ParticipantsFragment)
        participantsRecyclerView = view.findViewById(R.id.participants_RecyclerView_ParticipantsFragment)
        // Both layout managers cast the context to FragmentActivity, so the fragment must be
        // hosted by one.
        participantsRecyclerView.layoutManager = LinearLayoutManager(context as FragmentActivity, RecyclerView.VERTICAL, false)
        requestsRecyclerView = view.findViewById(R.id.requests_RecyclerView_ParticipantsFragment)
        requestsRecyclerView.layoutManager = LinearLayoutManager(context as FragmentActivity, RecyclerView.VERTICAL, false)
        
        setupListeners()
        
        currentUser?.let {
            // The host is taken to be the first co-host: with coHosts empty, isHost is false and
            // the non-host request load runs.
            val isHost = event.coHosts.isNotEmpty() && currentUser?.uid == event.coHosts.first().uid
            if (isHost == true) {
                fetchInviteRequestsForHost()
            }
            else {
                fetchInviteRequestsForCurrentUser()
            }
            
        }
        
        // Runs whatever the host check decided; fetchInvitedUsers does its own currentUser null
        // check.
        fetchInvitedUsers()
        
        return view
    }
    
    private fun setupListeners() {
        participantsButton.setOnClickListener {
            setupParticipants()
        }
        requestsButton.setOnClickListener {
            setupRequests()
        }
        backButton.setOnClickListener {
            // Leaves by popping this fragment when there is a back stack entry, otherwise by
            // closing the whole activity.
            val fragmentManager = (context as FragmentActivity).supportFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            } else {
                val activity = context as FragmentActivity
                activity.finish()
            }
        }
    }
    
     fun setupParticipantsAdapter() {
        currentUser?.let {
            // Built only once the invited-user loop has finished, so the adapter starts with
            // whatever invitedUsers holds at that moment; later individual fetches append and
            // refresh it.
            participantsAdapter = ParticipantsAdapter(context as FragmentActivity, this.participants, invitedUsers, this.event, it)
                .apply { useInterface(this@ParticipantsFragment) }
            participantsRecyclerView.adapter = participantsAdapter
    
            // Each call adds one more spacing decoration to the RecyclerView.
            val itemDecoration = VerticalSpaceItemDecoration(8)
            participantsRecyclerView.addItemDecoration(itemDecoration)
        }
    }
    
     fun setupRequestsAdapter() {
        currentUser?.let {
            // The trailing true is passed straight to ParticipantsRequestAdapter; its meaning lies
            // inside that adapter.
            requestsAdapter = ParticipantsRequestAdapter(context as FragmentActivity, this.requestedUsers, this.event, it, true)
                .apply { useInterface(this@ParticipantsFragment) }
            requestsRecyclerView.adapter = requestsAdapter
    
            val itemDecoration = VerticalSpaceItemDecoration(8)
            requestsRecyclerView.addItemDecoration(itemDecoration)
        }
    }
    
     /**
      * Called both from the toggle button and after the invited-user load, so the participants
      * list is the view shown first.
      */
     fun setupParticipants() {
        participantsViewType = ParticipantsViewType.Participants
        
        currentUser?.let {
    
            // Hides the toggle once the event has ended: an endDate one hour ago is not after now,
            // so the condition is true and the requests tab can no longer be reached; a future
            // endDate keeps it visible.
            if (event.endDate.toInstant().isAfter(Instant.now()) == false) {
                toggleLinearLayout.visibility = View.GONE
            }
            else {
                toggleLinearLayout.visibility = View.VISIBLE
            }
            participantsRecyclerView.visibility = View.VISIBLE
            requestsRecyclerView.visibility = View.GONE
    
            participantsAdapter?.notifyDataSetChanged()
        }
        
        // The selected button gets the shared background and the primary color, while the other
        // one goes transparent with white text.
        val color = ContextCompat.getColor(context as FragmentActivity, R.color.colorPrimary2d)
        participantsButton.background = selectedBackground
        participantsButton.setTextColor(color)
        requestsButton.setBackgroundColor(Color.TRANSPARENT)
        requestsButton.setTextColor(Color.WHITE)
    }
    
    /**
     * Unlike setupParticipants, this does no currentUser check and leaves the toggle's visibility
     * unchanged.
     */
    private fun setupRequests() {
        participantsViewType = ParticipantsViewType.Requests
        
        participantsRecyclerView.visibility = View.GONE
        requestsRecyclerView.visibility = View.VISIBLE
        
        requestsAdapter?.notifyDataSetChanged()
        
        val color = ContextCompat.getColor(context as FragmentActivity, R.color.colorPrimary2d)
        requestsButton.background = selectedBackground
        requestsButton.setTextColor(color)
        participantsButton.setBackgroundColor(Color.TRANSPARENT)
        participantsButton.setTextColor(Color.WHITE)
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the activity's bottom navigation bar when the view is torn down; a missing flag
        // reads as false, which hides the bar.
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false
        val navView = requireActivity().findViewById<BottomNavigationView>(R.id.nav_view)
        navView.visibility = if (shouldShowBottomBar) View.VISIBLE else View.GONE
    }
    
    /**
     * Deletes a user's invite request everywhere it is stored: the event-level node and each
     * per-user index under requested-invited-users-from-user.
     */
    fun handleDatabaseUpdates(eventId: String, userUid: String, currentUserUid: String) {
        val dbRef = FirebaseDatabase.getInstance().reference
        val timestamp = System.currentTimeMillis()
    
        // Remove the user's request under requested-invited-users/eventId
        dbRef.child("requested-invited-users").child(eventId).child(userUid).removeValue()
        
        val requestedUsersIdsDictionary = requestedUsersIds
        // The dictionary entry for a user is a map of maps, and the keys of each inner map name
        // the user nodes whose copy of this request is removed; if the uid has no entry, only the
        // event-level node is deleted.
        val pickedUser = requestedUsersIdsDictionary[userUid] as? Map<*, *>
        
        pickedUser?.forEach { (_, userMap) ->
            (userMap as? Map<*, *>)?.keys?.forEach { key ->
                dbRef.child("requested-invited-users-from-user").child(key.toString()).child(eventId).child(userUid).removeValue()
            }
        }
    }
    
    /**
     * Only the host can accept: the request is deleted, the user is written into both invitation
     * tables and then moved from the requests list to the invited list.
     */
    override fun handleAcceptRequest(user: User) {
        user?.let {
            currentUser?.let {
                val isHost = event.coHosts.isNotEmpty() && currentUser?.uid == event.coHosts.first().uid
                if (isHost == true) {
                    handleDatabaseUpdates(event.eventID, user.uid, currentUser!!.uid)
                    
                    val dbRef = FirebaseDatabase.getInstance().reference
                    val timestamp = System.currentTimeMillis()
                    
                    // Update the /invited-users/ table
                    val invitedUsersRef = dbRef.child("invited-users")
                    // The invited-users entry for the event maps the accepted uid to the
                    // acceptance time in milliseconds, and updateChildren leaves other invitees
                    // untouched.
                    invitedUsersRef.child(event.eventID).updateChildren(mapOf(user.uid to timestamp)) { _, _ -> }
                    
                    // Update the /invited-events/ table
                    val invitedEventsRef = dbRef.child("invited-events").child(user.uid)
                    // The invited user's invited-events entry records when, and by whom, the
                    // invite was made, starting as unseen.
                    val invitedEventUpdates = mapOf(
                        "timestamp" to timestamp,
                        "userInvited" to currentUser!!.uid,
                        "seen" to false
                    )
                    invitedEventsRef.child(event.eventID).updateChildren(invitedEventUpdates) { _, _ -> }
                    
                    // Add user to invited list
                    invitedUsers.add(user)
                    
                    // Remove user from requested list
                    val requestIndex = requestedUsers.indexOfFirst { it.uid == user.uid }
                    if (requestIndex != -1) {
                        requestedUsers.removeAt(requestIndex)
                    }
                    
                    requestsAdapter?.notifyDataSetChanged()
                    // Both adapters refresh because the user has left one list and joined the
                    // other.
                    participantsAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    
    /**
     * Opening a profile from this list does nothing here.
     */
    override fun handleOpenUserProfile(user: User) {
    }
    
    /**
     * Declines a request: the host deletes the database records and drops the user from the
     * requests list, but writes no invitation.
     */
    override fun handleRemoveRequest(user: User) {
        user?.let {
            currentUser?.let {
                // Remove user from requested users list
                val isHost = event.coHosts.isNotEmpty() && currentUser?.uid == event.coHosts.first().uid
                if (isHost == true) {
                    handleDatabaseUpdates(event.eventID, user.uid, currentUser!!.uid)
                    
                    val requestIndex = requestedUsers.indexOfFirst { it.uid == user.uid }
                    if (requestIndex != -1) {
                        requestedUsers.removeAt(requestIndex)
                    }
    
                    requestsAdapter?.notifyDataSetChanged()
                }
            }
        }
    }
    
    /**
     * Loads all requests for the event, keyed by requesting uid, and stores the dictionary in
     * requestedUsersIds so that handleDatabaseUpdates can find each request's per-user index nodes
     * later.
     */
    private fun fetchInviteRequestsForHost() {
        currentUser?.let {
            requestedUsers.clear()
            
            lifecycleScope.launch {
                try {
                    requestedUsersIds = Database.fetchTotalRequestedInvitedUsersDictionary(event.eventID)
                    
                    // Each uid is resolved without a network call when it is the current user or a
                    // cached friend; any other uid is fetched in a separate coroutine that is not
                    // awaited.
                    for (i in requestedUsersIds.keys) {
                        if (currentUser!!.uid == i) {
                            val user = currentUser!!
                            requestedUsers.add(user)
                        }
                        else if (currentUserFriends.any { it.uid == i }) {
                            val user = currentUserFriends.firstOrNull { it.uid == i }
                            user?.let {
                                requestedUsers.add(user)
                            }
                            
                        } else {
                            // Such a fetch may finish after setupRequestsAdapter has run; it adds
                            // the user and refreshes the adapter, and if the adapter does not
                            // exist yet the refresh is skipped.
                            lifecycleScope.launch {
                                try {
                                    val user = async { Database.fetchUserWithUid(i) }.await()
        
                                    user?.let {
                                        // The relationship flags come from the current user's
                                        // cached friend, sent-request and received-request id
                                        // sets, so the adapter can show the right action for a
                                        // stranger.
                                        it.isFriend = currentUserFriends.any { it.uid == user.uid }
                                        it.hasBeenRequested = currentUserFriendsRequestedIDs.contains(user.uid)
                                        it.hasRequestedCurrentUser = currentUserFriendRequestsIDs.contains(user.uid)
                                        requestedUsers.add(it)
                                        requestsAdapter?.notifyDataSetChanged()
                                    }
        
                                } catch (e: Exception) {
                                    Log.e("ParticipantsFragment", "Failed to fetch user", e)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failed dictionary fetch leaves requestedUsers empty, but the adapter below
                    // is still built, so an empty list is shown.
                    Log.e("ParticipantsFragment", "Failed to fetch requested invited users", e)
                }
                
                withContext(Dispatchers.Main) {
                    setupRequestsAdapter()
                }
            }
        }
    }
    
    /**
     * Loads only the requests this user sent for the event, as a collection of uids; unlike the
     * host path, the current user's own uid gets no special case.
     */
    private fun fetchInviteRequestsForCurrentUser() {
        currentUser?.let {
            // Fetch requested users
            requestedUsers.clear()
            
            lifecycleScope.launch {
                try {
                    val requestedUsersIds = Database.fetchRequestedInvitedUsersByUser(event.eventID, it.uid)
                    
                    // Iterates over a fresh ArrayList copy of the fetched uids.
                    for (i in ArrayList(requestedUsersIds)) {
                        if (currentUserFriends.any { it.uid == i }) {
                            val user = currentUserFriends.firstOrNull { it.uid == i }
                            user?.let {
                                requestedUsers.add(user)
                            }
                            
                        } else {
                            lifecycleScope.launch {
                                try {
                                    val user = async { Database.fetchUserWithUid(i) }.await()
    
                                    user?.let {
                                        it.isFriend = currentUserFriends.any { it.uid == user.uid }
                                        it.hasBeenRequested = currentUserFriendsRequestedIDs.contains(user.uid)
                                        it.hasRequestedCurrentUser = currentUserFriendRequestsIDs.contains(user.uid)
                                        requestedUsers.add(it)
                                        requestsAdapter?.notifyDataSetChanged()
                                    }
    
                                } catch (e: Exception) {
                                    Log.e("ParticipantsFragment", "Failed to fetch user", e)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    
                    Log.e("ParticipantsFragment", "Failed to fetch requested invited users", e)
                }
                
                withContext(Dispatchers.Main) {
                    setupRequestsAdapter()
                }
            }
           
        }
    }
    
    /**
     * Loads invited users who are not already among the participants, so the participants adapter
     * gets the participants and the other invitees as separate lists.
     */
    private fun fetchInvitedUsers() {
        currentUser?.let {
            invitedUsers.clear()
            
            lifecycleScope.launch {
                try {
                    val invitedUserIds = Database.fetchInvitedUserIDs(event.eventID)
                    
                    for (i in ArrayList(invitedUserIds)) {
                        // Skips participants, so someone already going is not listed twice.
                        if (participants.any { it.uid == i }) {
                           continue
                        }
                        else if (currentUser!!.uid == i) {
                            val user = currentUser!!
                            invitedUsers.add(user)
                        }
                        else if (currentUserFriends.any { it.uid == i }) {
                            val user = currentUserFriends.firstOrNull { it.uid == i }
                            user?.let {
                                invitedUsers.add(user)
                            }
                            
                        } else {
                            // Strangers are fetched in separate coroutines that append to
                            // invitedUsers after the adapter may already be built.
                            fetchAndAddUserToInvited(i)
                        }
                    }
                } catch (e: Exception) {
    
                    Log.e("ParticipantsFragment", "Failed to fetch invited users", e)
                }
                
                // Runs after the try block, so the participants view is set up and shown even when
                // the fetch of invited ids failed.
                withContext(Dispatchers.Main) {
                    // update UI elements
                    setupParticipantsAdapter()
                    setupParticipants()
                }
            }
        }
    }
    
    /**
     * Fetches one user by uid, sets its relationship flags from the cached id sets, appends it to
     * invitedUsers and refreshes the participants adapter; failures are only logged.
     */
    private fun fetchAndAddUserToInvited(userID: String) {
        lifecycleScope.launch {
            try {
                val user = async { Database.fetchUserWithUid(userID) }.await()
    
                user?.let {
                    it.isFriend = currentUserFriends.any { it.uid == userID }
                    it.hasBeenRequested = currentUserFriendsRequestedIDs.contains(userID)
                    it.hasRequestedCurrentUser = currentUserFriendRequestsIDs.contains(userID)
                    invitedUsers.add(it)
                    participantsAdapter?.notifyDataSetChanged()
                }
    
            } catch (e: Exception) {
                Log.e("ParticipantsFragment", "Failed to fetch user", e)
            }
        }
    }
    
    companion object {
        /**
         * Stores the three arguments under the keys read back in onCreate and onDestroyView; event
         * and participants must be Serializable to be put in the bundle.
         */
        fun newInstance(event: Event, participants: ArrayList<User>, shouldShowBottomBar: Boolean): ParticipantsFragment {
            val fragment = ParticipantsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                    putSerializable("participants", participants)
                    putSerializable("event", event)
                }
            }
            return fragment
        }
    }
}
