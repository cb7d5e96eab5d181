/*
 * Lets the user edit an event's staff list, starting from an ArrayList<User> passed in by the
 * caller and ending by returning the edited list as the activity result. The chosen staff live in
 * staffUsers, which is the same list object StaffUsersListAdapter draws from. The current user's
 * followers are held in suggestedUsers, and filteredSuggestedUsers is the searchable view of them
 * that StaffAdapter shows. handleAddStaff toggles a follower's isStaff flag, refreshes that
 * suggestion row and adds it to or removes it from staffUsers. fetchFollowers runs last in
 * onCreate so the flags can be set against the staff list the caller supplied.
 */
package app.lorronex.bethere.activities.createevent

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.adapters.StaffAdapter
import app.lorronex.bethere.adapters.StaffUsersListAdapter
import app.lorronex.bethere.currentUserFollowers
import app.lorronex.bethere.model.User

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import java.util.ArrayList
import java.util.Locale

@SuppressLint("NotifyDataSetChanged")
class CreateEventStaffActivity : AppCompatActivity() {

    /**
     * The list exactly as received from the caller; its contents are copied into staffUsers once,
     * during onCreate.
     */
    var staffUsersFromCreateEvent = arrayListOf<User>()
    private lateinit var backButton: Button
    private lateinit var doneTextView: TextView
    private lateinit var searchBarEditText: EditText
    private var suggestionAdapter: StaffAdapter? = null
    private var addedStaffUsersRecyclerView: RecyclerView? = null
    private var staffAdapter: StaffUsersListAdapter? = null
    var staffUsers = arrayListOf<User>()
    /**
     * Backing list of suggestionAdapter. Positions passed to handleAddStaff index into this list,
     * not into suggestedUsers.
     */
    private var filteredSuggestedUsers = arrayListOf<User>()
    /**
     * Every follower, filled once by fetchFollowers; the search filter always rebuilds from this
     * list.
     */
    private var suggestedUsers = arrayListOf<User>()
    private var suggestedUsersRecyclerView: RecyclerView? = null

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event_staff)

        doneTextView = findViewById(R.id.done_textView_CEStaffActivity)
        searchBarEditText = findViewById(R.id.searchBar_editText_CEStaffActivity)
        backButton = findViewById(R.id.back_button_CEStaffActivity)

        // The caller must put a bundle under "staffBundle" holding an ArrayList<User> under
        // "staffUsers"; a null bundle makes the cast throw.
        val staffUsersBundle = intent.getBundleExtra("staffBundle")
        staffUsersFromCreateEvent =
            staffUsersBundle?.getSerializable("staffUsers") as ArrayList<User>

        suggestedUsersRecyclerView = findViewById(R.id.searchResults_recyclerView_CEStaffActivity)
        suggestedUsersRecyclerView?.layoutManager = LinearLayoutManager(this)

        addedStaffUsersRecyclerView =
            findViewById(R.id.staffUsers_recyclerView_CEStaffActivity)
        addedStaffUsersRecyclerView?.addItemDecoration(FlexboxItemDecoration(16))

        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START
        addedStaffUsersRecyclerView?.layoutManager = layoutManager

        // A fresh empty list is handed to the adapter first and filled afterwards, so both refer
        // to one list.
        staffUsers = arrayListOf()
        staffAdapter = StaffUsersListAdapter(this, staffUsers)
        addedStaffUsersRecyclerView?.adapter = staffAdapter

        staffUsers.addAll(staffUsersFromCreateEvent)
        staffAdapter?.notifyDataSetChanged()

        doneTextView.setOnClickListener {
            val bundle = Bundle()
            // The caller reads the result bundle under "staffUsersBundle" and then "staffUsers";
            // this outer key differs from the incoming "staffBundle".
            bundle.putSerializable("staffUsers", staffUsers)
            // Create new Intent instance
            val answerIntent = Intent()
            answerIntent.putExtra("staffUsersBundle", bundle)
            // Set result and finish this Activity
            setResult(RESULT_OK, answerIntent)
            finish()
        }

        // Add TextWatcher to searchBarEditText to listen for changes in the text field
        searchBarEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Case-insensitive substring match on username in the default locale, so the query
                // "An" matches "joanna". An empty query restores the full list.
                val query = s.toString()
                if (query.isEmpty()) {
                    filteredSuggestedUsers.clear()
                    filteredSuggestedUsers.addAll(suggestedUsers)
                } else {
                    filteredSuggestedUsers.clear()
                    filteredSuggestedUsers.addAll(suggestedUsers.filter {
                        it.username.lowercase(Locale.getDefault()).contains(
                            query.lowercase(
                                Locale.getDefault()
                            )
                        )
                    })
                }
                suggestionAdapter?.notifyDataSetChanged()
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // The search key only drops focus; the focus listener below then clears the text, which in
        // turn resets the filter.
        searchBarEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchBarEditText.clearFocus()
                true
            } else {
                false
            }
        }

        searchBarEditText.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Clearing the text fires onTextChanged with an empty query, which refills
                // filteredSuggestedUsers with every follower.
                searchBarEditText.text.clear()
                // Notify the adapter to update the list when focus changes
                suggestionAdapter?.notifyDataSetChanged()
            }
        }

        backButton.setOnClickListener {
            finish()
            // Called after finish() so that this exit animation replaces the default one.
            overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
        }

        fetchFollowers()
    }


    private fun fetchFollowers() {
        // Sets isStaff directly on the follower objects, matching by uid rather than by object
        // identity.
        suggestedUsers.addAll(
            currentUserFollowers.map { user ->
                // Set isStaff to true if the user is in the staffUsers list
                user.isStaff = staffUsers.any { it.uid == user.uid }
                user
            }
        )
        // Plain String ordering is case-sensitive, so "Zoe" sorts before "adam".
        if (suggestedUsers.size > 1) suggestedUsers.sortBy { it.username }
        filteredSuggestedUsers.addAll(suggestedUsers)
        suggestedUsersRecyclerView?.adapter?.notifyDataSetChanged()
        addedStaffUsersRecyclerView?.adapter?.notifyDataSetChanged()
        // The adapter draws on filteredSuggestedUsers itself, so later in-place filtering only
        // needs a notify and no new adapter.
        suggestionAdapter = StaffAdapter(this, filteredSuggestedUsers, false)
        suggestedUsersRecyclerView?.adapter = suggestionAdapter
        suggestionAdapter?.notifyDataSetChanged()
        // Search is turned on only once the suggestions are in place.
        searchBarEditText.isEnabled = true
    }

    private fun removeUserFromStaffUsersRecyclerView(user: User) {
        // Removes by uid, so every entry with that uid goes, even when it is a different object
        // from the one passed in.
        staffUsers.removeAll { it.uid == user.uid }
        staffAdapter?.notifyDataSetChanged()
    }


    /**
     * Public entry point for removal: it clears the flag, redraws the suggestion row, then drops
     * the user from the staff chips.
     */
    fun removeUserFromStaffList(staffUser: User) {
        staffUser.isStaff = false
        updateCEWhoAdapter(staffUser)
        removeUserFromStaffUsersRecyclerView(staffUser)
    }

    private fun addUserToStaffList(staffUser: User) {
        staffUser.isStaff = true
        updateCEWhoAdapter(staffUser)
        addUserToStaffUsersRecyclerView(staffUser)
    }

    /**
     * No duplicate check is done here; the isStaff test in handleAddStaff decides whether a user
     * gets added.
     */
    private fun addUserToStaffUsersRecyclerView(user: User) {
        staffUsers.add(user)
        staffAdapter?.notifyDataSetChanged()
    }

    /**
     * Puts the given object back at its own index, so the order is kept. A user not in the current
     * filter result only triggers a refresh.
     */
    private fun updateCEWhoAdapter(user: User) {
        val position = filteredSuggestedUsers.indexOfFirst { it.uid == user.uid }
        if (position != -1) {
            filteredSuggestedUsers.removeAt(position)
            filteredSuggestedUsers.add(position, user)
        }
        suggestionAdapter?.notifyDataSetChanged()
    }

    /**
     * position indexes filteredSuggestedUsers, and each call flips that user between staff and
     * non-staff.
     */
    fun handleAddStaff(position: Int) {
        val suggestedUser = filteredSuggestedUsers[position]
        if (suggestedUser.isStaff) {
            suggestedUser.isStaff
            removeUserFromStaffList(suggestedUser)
        } else {
            suggestedUser.isStaff
            addUserToStaffList(suggestedUser)
        }
    }
}
