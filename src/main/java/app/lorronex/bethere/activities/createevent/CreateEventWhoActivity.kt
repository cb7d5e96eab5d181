/*
 * Lets the user pick which friends to invite to an event and returns the chosen list to the
 * caller. onCreate seeds invitedUsers from the incoming list before fetchFriends runs, so each
 * friend's hasInvited flag can be set by matching uid against that list. The friends then fill
 * suggestedUsers, sorted by username, and a copy, filteredSuggestedUsers, backs ceWhoAdapter. The
 * search bar narrows that copy in place, and handleInvite toggles a user's flag while adding it to
 * or removing it from invitedUsers. The done action sends invitedUsers back with RESULT_OK.
 */
package app.lorronex.bethere.activities.createevent

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.adapters.CEWhoAdapter
import app.lorronex.bethere.adapters.InvitedUsersListAdapter
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.currentUserFriends
import app.lorronex.bethere.model.User

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

import java.util.Locale

class CreateEventWhoActivity : AppCompatActivity() {

    private lateinit var doneTextView: TextView
    private lateinit var searchBarEditText: EditText
    private lateinit var backButton: Button
    private var invitedUsersRecyclerView: RecyclerView? = null
    private var suggestedUsersRecyclerView: RecyclerView? = null

    /**
     * Invite list as received from the caller. It is read once to seed invitedUsers.
     */
    var invitedUsersFromCreateEvent = ArrayList<User>()

    /**
     * Working invite list shown in the flexbox row and returned by the done action.
     */
    var invitedUsers = ArrayList<User>()

    private var currentFirebaseUser = FirebaseAuth.getInstance().currentUser

    private var ceWhoAdapter: CEWhoAdapter? = null
    private var invitedUsersAdapter: InvitedUsersListAdapter? = null
    /**
     * Every friend, sorted by username. The search filter always starts again from this list.
     */
    private var suggestedUsers = ArrayList<User>()
    /**
     * Backs ceWhoAdapter. It is only changed in place after the adapter is created, because
     * assigning a new list would leave the adapter showing the old one.
     */
    private var filteredSuggestedUsers = ArrayList<User>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event_who)

        doneTextView = findViewById(R.id.done_textView_CEWhoActivity)
        searchBarEditText = findViewById(R.id.searchBar_editText_CEWhoActivity)
        backButton = findViewById(R.id.back_button_CEWhoActivity)

        // Expects the list under key "invitedUsers" inside the bundle extra "currentUserBundle".
        invitedUsersFromCreateEvent = intent.getBundleExtra("currentUserBundle")?.getSerializable("invitedUsers") as ArrayList<User>

        // Initialize the RecyclerView
        suggestedUsersRecyclerView = findViewById(R.id.searchResults_recyclerView_CEWhoActivity)
        suggestedUsersRecyclerView?.layoutManager = LinearLayoutManager(this)

        invitedUsersRecyclerView = findViewById(R.id.invitedUsers_recyclerView_CEWhoActivity)
        invitedUsersRecyclerView?.addItemDecoration(FlexboxItemDecoration(16))

        // Create a FlexboxLayoutManager
        val flexboxLayoutManager = FlexboxLayoutManager(this)
        // Invited users are laid out as items in rows, packed from the start edge.
        flexboxLayoutManager.flexDirection = FlexDirection.ROW
        flexboxLayoutManager.justifyContent = JustifyContent.FLEX_START

        // Set the layout manager on the RecyclerView
        invitedUsersRecyclerView?.layoutManager = flexboxLayoutManager
        invitedUsers = ArrayList()
        invitedUsersAdapter = InvitedUsersListAdapter(this, invitedUsers, true)
        invitedUsersRecyclerView?.adapter = invitedUsersAdapter

        // With no current user, invitedUsers stays empty even if a list was passed in.
        if (currentUser != null) {
            if (invitedUsersFromCreateEvent.isEmpty()) {
                // When nothing was passed in, the current user is marked invited and becomes the
                // first invitee.
                currentUser!!.hasInvited = true
                invitedUsers.add(currentUser!!)
                invitedUsersAdapter?.notifyDataSetChanged()
            } else {
                invitedUsers.addAll(invitedUsersFromCreateEvent)
                invitedUsersAdapter?.notifyDataSetChanged()
            }
        }
        // Return the invited users to the caller
        doneTextView.setOnClickListener {
            val returnIntent = Intent()
            val bundle = Bundle()
            bundle.putSerializable("invitedUsers", invitedUsers)
            returnIntent.putExtra("invitedUsersBundle", bundle)
            setResult(RESULT_OK, returnIntent)
            finish()
        }

        // Set up the listener for text changes in the search bar
        searchBarEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filter the suggested users based on the search query
                val searchText = s.toString()
                // An empty query restores every friend. Clearing the text on focus loss comes
                // through here too.
                if (searchText.isEmpty()) {
                    filteredSuggestedUsers.clear()
                    filteredSuggestedUsers.addAll(suggestedUsers)
                } else {
                    // Matching is case-insensitive substring, so the query "An" matches the
                    // username "dana".
                    val filtered = suggestedUsers.filter { it.username.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault())) }
                    filteredSuggestedUsers.clear()
                    filteredSuggestedUsers.addAll(filtered)
                }
                ceWhoAdapter?.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // Set up the listener for the search action
        searchBarEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Drop focus from the search bar
                searchBarEditText.clearFocus()
                // Returning true consumes the search action; other actions fall through to default
                // handling.
                true
            } else {
                false
            }
        }

        searchBarEditText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Clearing the text fires onTextChanged with an empty query, which refills the
                // full suggestion list.
                searchBarEditText.text.clear()
                ceWhoAdapter?.notifyDataSetChanged()
            }
        }

        // Set up the listener for the back button
        backButton.setOnClickListener {
            finish()
            // Runs after finish() so the closing uses the slide-to-bottom exit animation.
            overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
        }
        // Must run after invitedUsers is seeded, or no friend would be flagged as already invited.
        fetchFriends()
    }

    private fun fetchFriends () {
        for (user in currentUserFriends) {
            // For example, a friend whose uid appears in the incoming list starts out shown as
            // invited.
            user.hasInvited = invitedUsers.any { it.uid == user.uid }
            suggestedUsers.add(user)
        }

        if (suggestedUsers.size > 1) {
            suggestedUsers.sortBy { it.username }
        }
        filteredSuggestedUsers = ArrayList(suggestedUsers)
        suggestedUsersRecyclerView?.adapter?.notifyDataSetChanged()

        invitedUsersRecyclerView?.adapter?.notifyDataSetChanged()

        // Created after filteredSuggestedUsers is reassigned above, so the adapter holds the same
        // list that the filter later mutates.
        ceWhoAdapter = CEWhoAdapter(this, filteredSuggestedUsers, false)
        suggestedUsersRecyclerView?.adapter = ceWhoAdapter
        ceWhoAdapter?.notifyDataSetChanged()

        // Search is enabled only once the suggestions exist to filter.
        searchBarEditText.isEnabled = true
    }

    private fun removeUserFromInvitedUsersRecyclerView (user: User) {
        // Matches by uid, so every entry for that user is removed, even if it is a different
        // object from the one clicked.
        invitedUsers.removeAll { it.uid == user.uid }
        invitedUsersAdapter?.notifyDataSetChanged()
    }

    /**
     * Public, unlike addUserToInviteList, so removal can also be started from outside this class.
     * The flag is cleared before both lists refresh.
     */
    fun removeUserFromInviteList (invitedUser: User) {
        invitedUser.hasInvited = false
        updateCEWhoAdapter(invitedUser)
        removeUserFromInvitedUsersRecyclerView(invitedUser)
    }

    private fun addUserToInviteList (invitedUser: User) {
        invitedUser.hasInvited = true
        updateCEWhoAdapter(invitedUser)
        addUserToInvitedUsersRecyclerView(invitedUser)
    }

    private fun addUserToInvitedUsersRecyclerView (user: User) {
        // Appends without checking for an existing entry with the same uid.
        invitedUsers.add(user)
        invitedUsersAdapter?.notifyDataSetChanged()
    }

    private fun updateCEWhoAdapter (user: User) {
        // Puts the given object back at the index of its uid match. If the user is not in the
        // current filtered view, only a refresh happens.
        val index = filteredSuggestedUsers.indexOfFirst { it.uid == user.uid }
        if (index != -1) {
            filteredSuggestedUsers.removeAt(index)
            filteredSuggestedUsers.add(index, user)
        }
        ceWhoAdapter?.notifyDataSetChanged()
    }

    /**
     * position indexes the filtered list, so it must come from the currently displayed
     * suggestions, not from suggestedUsers.
     */
    fun handleInvite (position: Int) {
        val clickedUser = filteredSuggestedUsers[position]
        if (clickedUser.hasInvited) {
            removeUserFromInviteList(clickedUser)
        } else {
            addUserToInviteList(clickedUser)
        }
    }



}
