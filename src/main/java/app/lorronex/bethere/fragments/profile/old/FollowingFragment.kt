/*
 * Shows the profile owner's username above a vertical list of the users passed under the
 * "following" argument, and opens a tapped user's profile over it. newInstance stores both values
 * in the arguments Bundle, and onCreate reads them back. onCreateView finds the views and the
 * RecyclerView and wires the listeners before setupAdapters attaches FriendListAdapter to that
 * RecyclerView. The adapter reports taps through handleOpenUserProfile, which hides the bottom
 * navigation and adds a ProfileFragment to the activity's container with a back-stack entry.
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
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.adapters.FriendListAdapter
import app.lorronex.bethere.adapters.FriendListAdapterInterface
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.fragments.profile.ProfileFragment
import app.lorronex.bethere.model.User
import com.google.android.material.bottomnavigation.BottomNavigationView

class FollowingFragment : Fragment(), FriendListAdapterInterface {
    private lateinit var followingLayoutManager: LinearLayoutManager
    private lateinit var user: User
    private lateinit var following: ArrayList<User>
    private lateinit var usernameTextView: TextView
    private lateinit var backButton: Button
    private lateinit var followingRecyclerView: RecyclerView
    private lateinit var followingAdapter: FriendListAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
         super.onCreate(savedInstanceState)
        // Without the Bundle from newInstance, user and following remain uninitialized, and
        // setupViews throws on its first read of user.
        arguments?.let {
            user = it.getSerializable("user") as User
            // The cast is unchecked, and the key has to match the one used in newInstance.
            following = it.getSerializable("following") as ArrayList<User>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_following, container, false)
        // This depends on user, which onCreate set before the view is created.
        setupViews(view)
        setupRecyclerViews(view)
        setupListeners(view)
        // Registering with viewLifecycleOwner drops the callback once this view is destroyed.
        this.requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val manager = parentFragmentManager
                    if (manager.backStackEntryCount > 0) {
                        manager.popBackStack()
                    } else {
                        // Turning the callback off first stops the activity from routing this back
                        // press straight back into it.
                        isEnabled = false
                        requireActivity().onBackPressed()
                    }
                }
            })
        setupAdapters()
        return view
    }

    private fun setupRecyclerViews(view: View) {
        // Following Recycler View
        followingRecyclerView = view.findViewById(R.id.following_RecyclerView_FollowingFragment)
        followingRecyclerView.setHasFixedSize(false)
        followingLayoutManager = LinearLayoutManager(context as FragmentActivity, RecyclerView.VERTICAL, false)
        followingRecyclerView.layoutManager = followingLayoutManager
    }

    private fun setupViews(view: View) {
        usernameTextView = view.findViewById(R.id.username_textView_FollowingFragment)
        usernameTextView.text = user.username
        backButton = view.findViewById(R.id.back_button_FollowingFragment)
    }

    private fun setupListeners(view: View) {
        // This path goes through the activity's supportFragmentManager, not parentFragmentManager,
        // and closes the activity when nothing is on that back stack.
        backButton.setOnClickListener {
            val activity = context as FragmentActivity
            val manager = activity!!.supportFragmentManager
            if (manager.backStackEntryCount > 0) {
                manager.popBackStack()
            } else {
                activity.finish()
            }
        }
    }

    private fun setupAdapters() {
        // If currentUser is null, the RecyclerView gets no adapter and shows nothing.
        if (currentUser != null) {
            followingAdapter = FriendListAdapter(context as FragmentActivity, following, currentUser!!)
            followingAdapter.useInterface(this)
            followingRecyclerView.adapter = followingAdapter
            val decoration = VerticalSpaceItemDecoration(16)
            // Each onCreateView inflates a new RecyclerView, so decorations do not pile up on one
            // view.
            followingRecyclerView.addItemDecoration(decoration)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(user: User, following: ArrayList<User>) =
                FollowingFragment().apply {
                    // putSerializable requires User to be Serializable.
                    arguments = Bundle().apply {
                        putSerializable("user", user)
                        putSerializable("following", following)
                    }
                }
    }

    override fun handleOpenUserProfile(user: User) {
        val profileFragment = ProfileFragment.newInstance(user, false)

        // This cast throws ClassCastException unless the host activity is MainActivity.
        val mainActivityContext = context as MainActivity
        val bottomNav: BottomNavigationView = mainActivityContext.findViewById(R.id.nav_view)
        // This method never restores the bottom navigation's visibility.
        bottomNav.visibility = View.GONE

        val transaction: FragmentTransaction = mainActivityContext!!.supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.none, R.anim.none, R.anim.slide_out_right)
        // Adding instead of replacing leaves this list underneath, and the back-stack entry lets
        // back remove the profile with slide_out_right.
        transaction.add(R.id.container, profileFragment as Fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }
}
