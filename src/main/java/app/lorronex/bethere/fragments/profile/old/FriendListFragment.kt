/*
 * Shows one User's friend list. The user arrives through the argument bundle, and onCreateView
 * inflates the layout, wires the views, back handling and list, then fills the RecyclerView
 * through FriendListAdapter. When the viewed user is the current user, the list is a copy of
 * currentUserFriends; otherwise the adapter is built on the main dispatcher from userFriends.
 * Tapping a friend calls back through FriendListAdapterInterface, which stacks a ProfileFragment
 * over this one with the bottom navigation hidden.
 */
package app.lorronex.bethere.fragments.profile.old

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.adapters.FriendListAdapter
import app.lorronex.bethere.adapters.FriendListAdapterInterface
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.currentUserFriends
import app.lorronex.bethere.fragments.profile.ProfileFragment
import app.lorronex.bethere.model.User
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FriendListFragment : Fragment(), FriendListAdapterInterface {
    // MARK: PROPERTIES
    private val friendListFragmentTag = "FriendListFragmentTag"
    private lateinit var usernameTextView: TextView
    private lateinit var friendListRecyclerView: RecyclerView
    private lateinit var backButton: Button
    /**
     * Set only in onCreate from the "user" argument; without it this stays uninitialized and
     * setupViews throws on first access.
     */
    private lateinit var user: User // the user whose friendlist you're viewing
    /**
     * Handed to the adapter; in the own-list case it is a copy, so later changes to
     * currentUserFriends do not reach it.
     */
    private var userFriends = arrayListOf<User>()

    // Adapters
    private var friendListAdapter: FriendListAdapter? = null

    // Layout managers
    private lateinit var friendListLayoutManager: LinearLayoutManager

    // MARK: FUNCTIONS
    companion object {
        @JvmStatic
        fun newInstance(user: User): FriendListFragment {
            val fragment = FriendListFragment()
            val args = Bundle()
            // Stored under the "user" key that onCreate reads back with getSerializable.
            args.putSerializable("user", user)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            user = it.getSerializable("user") as User
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val mainView = inflater.inflate(R.layout.fragment_friend_list, container, false)
        setupViews(mainView)
        // Order matters: setupViews and setupRecyclerViews assign the lateinit views that
        // setupListeners and fetchFriends then use.
        setupRecyclerViews(mainView)
        setupListeners(mainView)

        // for back press
        val callback: OnBackPressedCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val fragmentManager = parentFragmentManager

                    // Pops this fragment's parent manager if it has entries; otherwise it disables
                    // itself first so the activity's back press is not routed back into this
                    // callback.
                    if (fragmentManager.backStackEntryCount > 0) {
                        fragmentManager.popBackStack()
                    } else {
                        // Disable callback and call activity's back press if no fragments in stack
                        this.isEnabled = false
                        requireActivity().onBackPressed()
                    }
                }
            }

        // Bound to viewLifecycleOwner, so the callback is removed when this view is destroyed and
        // each new view registers its own.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            callback
        )

        // FETCH USERS
        fetchFriends()

        return mainView
    }

    private fun fetchFriends() {
        // Compares uids; a null currentUser counts as viewing someone else's list.
        if (currentUser?.uid != user.uid) {
            // viewing someone else's friend list
            lifecycleScope.launch {
                try {
                    // setupAdapters touches views, so it runs on the main dispatcher; any
                    // exception is only printed.
                    withContext(Dispatchers.Main) {
                        setupAdapters()
                    }
                } catch (e: Exception) {
                    // Handle any errors
                    println("Failed to fetch friends: ${e.message}")
                }
            }
        } else {
            // Own list: copies the shared currentUserFriends and builds the adapter synchronously.
            userFriends = ArrayList(currentUserFriends)
            setupAdapters()
        }
    }

    private fun setupRecyclerViews(mainView: View) {
        friendListRecyclerView = mainView.findViewById(R.id.friends_RecyclerView_FriendListFragment)

        friendListRecyclerView.setHasFixedSize(false)

        // The cast requires the fragment to be attached to a FragmentActivity.
        friendListLayoutManager = LinearLayoutManager(context as FragmentActivity, LinearLayoutManager.VERTICAL, false)
        friendListRecyclerView.layoutManager = friendListLayoutManager
    }

    private fun setupViews(mainView: View) {
        usernameTextView = mainView.findViewById(R.id.username_textView_FriendListFragment)
        usernameTextView.text = user.username

        backButton = mainView.findViewById(R.id.back_button_FriendListFragment)
    }

    private fun setupListeners(mainView: View) {
        backButton.setOnClickListener {
            val activity = context as FragmentActivity
            val fragmentManager = activity.supportFragmentManager

            // Uses the activity's supportFragmentManager: it pops one entry, or finishes the
            // activity when nothing is stacked.
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            } else {
                activity.finish()

            }
        }
    }

    fun setupAdapters() {
        // With no current user nothing is attached, so the list shows no rows.
        when(currentUser) {
            null -> {

            }
            else -> {
                friendListAdapter = FriendListAdapter(context as FragmentActivity, userFriends, currentUser!!)
                    .also { it.useInterface(this) }

                friendListRecyclerView.adapter = friendListAdapter

                val verticalSpaceItemDecoration = VerticalSpaceItemDecoration(16)
                // Each call adds another decoration, so the spacing stacks if this runs twice for
                // one view.
                friendListRecyclerView.addItemDecoration(verticalSpaceItemDecoration)
            }
        }
    }

    override fun handleOpenUserProfile(user: User) {
        val fragment = ProfileFragment.newInstance(user, false)

        // Hide the BottomNavigationView
        val activity = context as MainActivity
        activity.findViewById<BottomNavigationView>(R.id.nav_view).visibility = View.GONE

        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_right, // enter
            R.anim.none, // exit
            R.anim.none, // popEnter
            R.anim.slide_out_right  // popExit
        )
        // Using add rather than replace keeps this fragment under the profile. addToBackStack lets
        // a back press pop the profile, which plays the slide_out_right animation.
        transaction.add(R.id.container, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }
}
