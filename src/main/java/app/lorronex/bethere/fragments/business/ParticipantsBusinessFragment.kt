/*
 * Shows an event's participants in a vertical list, reading the participant list and the event
 * from the arguments that newInstance builds. onCreate unpacks those arguments, and onCreateView
 * then wires the back button, the adapter and a back-press callback. The adapter calls back into
 * pressSeeAnswers, which opens a survey-answers screen on top. Both back paths reset the top-level
 * isParticipantsClicked flag, and onDestroyView sets the bottom navigation bar from the
 * shouldShowBottomBar argument.
 */
package app.lorronex.bethere.fragments.business

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.activity.OnBackPressedCallback
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.adapters.ParticipantsBusinessAdapter
import app.lorronex.bethere.adapters.ParticipantsBusinessAdapterInterface
import app.lorronex.bethere.fragments.SeeSurveyAnswersFragment
import app.lorronex.bethere.fragments.fullevent.ParticipantsViewType
import app.lorronex.bethere.fragments.profile.old.VerticalSpaceItemDecoration
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User

import com.google.android.material.bottomnavigation.BottomNavigationView

class ParticipantsBusinessFragment : Fragment(), ParticipantsBusinessAdapterInterface {
    private lateinit var participants: ArrayList<User>
    private lateinit var backButton : Button
    private lateinit var participantsRecyclerView : RecyclerView
    private var participantsBusinessAdapter : ParticipantsBusinessAdapter? = null
    private var participantsViewType: ParticipantsViewType = ParticipantsViewType.Participants
    private var selectedBackground: Drawable? = null

    private lateinit var event: Event

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment must be created through newInstance; with null arguments, participants and
        // event stay uninitialized, and the first read in setupParticipantsBusinessAdapter throws
        // UninitializedPropertyAccessException.
        arguments?.let {
            participants = it.getSerializable("participants") as ArrayList<User>
            event = it.getSerializable("event") as Event
        }
        selectedBackground =
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.selected_segmented_control_background,
                null
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root: View = inflater.inflate(R.layout.fragment_participants_business, container, false)

        backButton = root.findViewById(R.id.back_button_ParticipantsBusinessFragment)
        participantsRecyclerView = root.findViewById(R.id.participants_RecyclerView_ParticipantsBusinessFragment)

        participantsRecyclerView.layoutManager = LinearLayoutManager(context as FragmentActivity, RecyclerView.VERTICAL, false)

        // Order matters: the adapter must exist before setupParticipants asks it to refresh, and
        // both need the event and participants read in onCreate.
        setupListeners()
        setupParticipantsBusinessAdapter()
        setupParticipants()

        // Registered with viewLifecycleOwner, so it is removed when this view is destroyed.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fragmentManager = this@ParticipantsBusinessFragment.parentFragmentManager
                if (fragmentManager.backStackEntryCount > 0) {
                    fragmentManager.popBackStack()
                } else {
                    // Disabling itself first stops the activity's back press from coming straight
                    // back into this callback, so the press passes to the next handler.
                    isEnabled = false
                    requireActivity().onBackPressed()
                }
                isParticipantsClicked = false
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

        return root
    }

    /**
     * Uses the activity's fragment manager, where pressSeeAnswers also adds its screen. When that
     * back stack is empty, the whole activity is finished.
     */
    private fun setupListeners() {
        backButton.setOnClickListener{
            val activity = context as FragmentActivity
            val fragmentManager = activity.supportFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {
                // Pop the fragment off the back stack
                fragmentManager.popBackStack()
            } else {
                // No fragments on the back stack: finish the activity
                activity.finish()
            }
            isParticipantsClicked = false
        }
    }


    /**
     * Runs only when a user is signed in; otherwise no adapter is attached and the list stays
     * empty. The user counts as a host when any co-host shares their uid, e.g. co-host uids [a, b]
     * and current uid b gives true.
     */
    private fun setupParticipantsBusinessAdapter() {
        if (currentUser != null) {
            val isCurrentUserAHost = event.coHosts.any {
                it.uid ==
                        (currentUser as User).uid
            }
            println("isCurrentUserAHost is $isCurrentUserAHost")
            participantsBusinessAdapter = ParticipantsBusinessAdapter(this.context as FragmentActivity, participants, isCurrentUserAHost, event)
            participantsBusinessAdapter!!.useInterface(this)
            participantsRecyclerView.adapter = participantsBusinessAdapter
            participantsRecyclerView.addItemDecoration(
                VerticalSpaceItemDecoration(8)
            )
        }
    }

    /**
     * The safe call makes the refresh a no-op when setupParticipantsBusinessAdapter left the
     * adapter null.
     */
    private fun setupParticipants() {
        participantsViewType = ParticipantsViewType.Participants
        if (currentUser != null) {
            participantsRecyclerView.visibility = View.VISIBLE
            participantsBusinessAdapter?.notifyDataSetChanged()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

        // A missing key or null arguments both give false, which hides the bar.
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false
        requireActivity().findViewById<BottomNavigationView>(R.id.nav_view).visibility =
            if (shouldShowBottomBar) View.VISIBLE else View.GONE
    }
    /**
     * add rather than replace keeps this list underneath, and addToBackStack lets a back press
     * remove the answers screen again. The four animations are enter, exit, pop-enter and
     * pop-exit, so the new screen slides in and out from the right while this one stays still. The
     * bottom bar is hidden first and is set again in onDestroyView.
     */
    override fun pressSeeAnswers(user: User) {
        if (currentUser != null) {
            val seeMoreFragment = SeeSurveyAnswersFragment.newInstance(user, event, false)
            val fragmentActivity = (context as FragmentActivity)
            fragmentActivity.findViewById<BottomNavigationView>(R.id.nav_view).visibility =
                View.GONE
            val transaction: FragmentTransaction =
                fragmentActivity.supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.none,
                R.anim.none,
                R.anim.slide_out_right
            )
            transaction.add(R.id.container, seeMoreFragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }

    companion object{
        /**
         * The keys written here must match the ones read in onCreate and onDestroyView.
         */
        fun newInstance(event: Event, participants: ArrayList<User>, shouldShowBottomBar: Boolean): ParticipantsBusinessFragment {
            val fragment = ParticipantsBusinessFragment()

            fragment.arguments = Bundle().apply {
                putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                putSerializable("participants", participants)
                putSerializable("event", event)
                putSerializable("currentUserId", currentUser)
            }

            return fragment
        }
    }
}

/**
 * Top-level mutable state shared across the app; both back paths in this fragment set it to false.
 */
var isParticipantsClicked = false
