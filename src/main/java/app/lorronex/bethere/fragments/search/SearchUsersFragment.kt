/*
 * Searches users by username prefix as the user types and lists them; tapping a result opens that
 * user's profile on top of the current screen. onCreateView wires a text watcher that calls
 * searchUsers on every change. searchUsers runs a one-shot database query and, if the text still
 * matches when the answer arrives, hands the users to showUsers. showUsers refills the users list
 * in place, which the adapter also holds, and then notifies the adapter. The adapter calls back
 * into handleOpenProfile through the interface registered in onCreateView.
 */
package app.lorronex.bethere.fragments.search

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.R
import app.lorronex.bethere.adapters.SearchUsersAdapter
import app.lorronex.bethere.adapters.SearchUsersAdapterInterface
import app.lorronex.bethere.fragments.profile.ProfileFragment
import app.lorronex.bethere.model.User
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Root fragment of the search tab: finds users whose username starts with the typed text.
 */
class SearchUsersFragment : Fragment(), SearchUsersAdapterInterface {
    private lateinit var searchEditText: EditText
    private lateinit var usersRecyclerView: RecyclerView
    private lateinit var noResultsTextView: TextView
    /**
     * Nullable because it is only created in onCreateView; the ?. calls below are skipped before
     * then.
     */
    private var searchUsersAdapter: SearchUsersAdapter? = null
    /**
     * Shared with the adapter: showUsers changes this same list instead of replacing it, so the
     * adapter sees every result set.
     */
    private val users = arrayListOf<User>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_search_users, container, false)
        searchEditText = root.findViewById(R.id.search_editText_SearchUsersFragment)
        usersRecyclerView = root.findViewById(R.id.users_recyclerView_SearchUsersFragment)
        noResultsTextView = root.findViewById(R.id.noResults_textView_SearchUsersFragment)

        usersRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Assumes the fragment's context is a FragmentActivity; handleOpenProfile relies on the
        // same cast.
        searchUsersAdapter = SearchUsersAdapter(context as FragmentActivity, users)
        searchUsersAdapter?.useSearchUsersInterface(this)
        usersRecyclerView.adapter = searchUsersAdapter

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke, so several queries can be in flight at once;
                // onDataChange keeps only the one that matches the current text.
                searchUsers(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        return root
    }

    // Usernames are stored lowercased under users/<uid>/username, so the query is lowercased too.
    private fun searchUsers(searchText: String) {
        // Example: typing "  Bob " queries for "bob"; text that is blank after trimming clears the
        // list and hides the no-results message without touching the database.
        val username = searchText.trim().lowercase()
        if (username.isEmpty()) {
            showUsers(listOf(), false)
            return
        }

        // Ordering by username and ranging from the text to the text followed by a very high
        // Unicode character returns every username that begins with it, e.g. "bo" matches "bob"
        // and "bonnie".
        FirebaseDatabase.getInstance().reference.child("users")
            .orderByChild("username")
            .startAt(username)
            .endAt(username + "\uf8ff")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // An answer for text that has since changed is dropped.
                    if (!isAdded || searchEditText.text.toString().trim().lowercase() != username) return
                    // Children whose value is not a map are skipped; each map is turned into a
                    // User.
                    val foundUsers = snapshot.children.mapNotNull { child ->
                        (child.value as? Map<String, Any?>)?.let { User(it) }
                    }
                    showUsers(foundUsers, true)
                }

                override fun onCancelled(error: DatabaseError) {}
            })
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun showUsers(foundUsers: List<User>, showNoResults: Boolean) {
        users.clear()
        users.addAll(foundUsers)
        searchUsersAdapter?.notifyDataSetChanged()
        // The message shows only for a real search that found nothing, never for the blank-text
        // case from searchUsers.
        noResultsTextView.visibility = if (showNoResults && users.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun handleOpenProfile(user: User) {
        val frag: ProfileFragment = ProfileFragment.newInstance(user, true)

        val bottomNavView: BottomNavigationView = (context as FragmentActivity).findViewById(R.id.nav_view)
        // Hides the bottom navigation while the profile is on top.
        bottomNavView.visibility = View.GONE

        val transaction = (context as FragmentActivity).supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right,  // enter
            R.anim.none,  // exit
            R.anim.none,   // popEnter
            R.anim.slide_out_right  // popExit
        )
        // add keeps this fragment under the profile instead of replacing it; addToBackStack lets
        // Back pop the profile, which plays slide_out_right.
        transaction.add(R.id.container, frag)
        transaction.addToBackStack(null)
        transaction.commit()
    }
}
