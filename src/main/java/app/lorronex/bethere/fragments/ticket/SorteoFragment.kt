/*
 * Runs a prize draw among the checked-in users passed in through newInstance. The users are listed
 * in a RecyclerView. Pressing the draw button flashes the numbers 1 to N in shuffled order over
 * 2.5 seconds, posted to the main-thread drawHandler. The last number shown picks the winner by
 * its one-based position in checkedInUsers, and setWinner fills and reveals the winner overlay.
 * The posted callbacks touch views, so onDestroyView clears drawHandler. The back button pops the
 * activity's back stack or finishes the activity.
 */
package app.lorronex.bethere.fragments.ticket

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
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.R
import app.lorronex.bethere.adapters.ScanTicketAdapter
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl
import app.lorronex.bethere.utils.makeCircular
import com.squareup.picasso.Picasso

class SorteoFragment: Fragment() {

    private var event: Event? = null
    /**
     * Stays empty when the fragment has no arguments, and then the draw button re-enables itself
     * at once and does nothing else.
     */
    private var checkedInUsers: ArrayList<User> = arrayListOf()

    private lateinit var backButton: Button
    private lateinit var sorteoButton: Button
    private lateinit var sorteoNumberTextView: TextView
    private lateinit var checkedInRecyclerView: RecyclerView
    private lateinit var checkedInLayoutManager: LinearLayoutManager
    private var checkedInAdapter: ScanTicketAdapter? = null
    private lateinit var overlayView: LinearLayout
    private lateinit var profilePhotoWinnerImageView: ImageView
    private lateinit var usernameWinnerTextView: TextView
    private lateinit var nameWinnerTextView: TextView
    private lateinit var closeWinnerButton: Button

    /**
     * Holds the most recently drawn user; only setWinner writes it.
     */
    private var winner: User? = null

    /**
     * Bound to the main looper, so the delayed draw steps can update views directly.
     */
    private val drawHandler = Handler(Looper.getMainLooper())


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // API 33 added the typed getSerializable overload; older releases use the untyped call
            // plus a cast.
            event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                it.getSerializable("event", Event::class.java) as Event
            else
                it.getSerializable("event") as Event

            // Unchecked cast: the bundle must hold the ArrayList<User> put by newInstance, and a
            // missing entry makes the non-null cast throw.
            checkedInUsers = it.getSerializable("checkedInUsers") as ArrayList<User>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_sorteo, container, false)

        // Initialize views
        backButton = view.findViewById(R.id.back_button_SorteoFragment)
        sorteoButton = view.findViewById(R.id.sorteo_button_SorteoFragment)
        sorteoNumberTextView = view.findViewById(R.id.sorteoNumber_textView_SorteoFragment)
        checkedInRecyclerView = view.findViewById(R.id.checkedin_recyclerView_SorteoFragment)
        // Assumes the fragment is hosted by a FragmentActivity; any other context makes this cast
        // throw.
        checkedInLayoutManager = LinearLayoutManager(context as FragmentActivity, LinearLayoutManager.VERTICAL, false)
        checkedInRecyclerView.layoutManager = checkedInLayoutManager

        overlayView = view.findViewById(R.id.overlayView_SorteoFragment)
        profilePhotoWinnerImageView = view.findViewById(R.id.profilePhotoWinner_imageView_SorteoFragment)
        usernameWinnerTextView = view.findViewById(R.id.usernameWinner_textView_SorteoFragment)
        nameWinnerTextView = view.findViewById(R.id.nameWinner_textView_SorteoFragment)
        closeWinnerButton = view.findViewById(R.id.closeWinner_button_SorteoFragment)

        backButton.setOnClickListener {
            closeFragment()
        }

        sorteoButton.setOnClickListener {
            handlePickWinner()
        }

        closeWinnerButton.setOnClickListener {
            // Only hides the overlay; the winner field keeps its value until the next draw
            // replaces it.
            overlayView.visibility = View.GONE
        }

        reloadcheckedInRecyclerView()

        return view
    }

    override fun onDestroyView() {
        // Drops pending draw steps so none of them touches views of a destroyed layout.
        drawHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }


    private fun setWinner(value: User?) {
        this.winner = value

        // A null value clears the field but leaves the overlay's current contents in place.
        value?.let {
            updateWinnerUI(it)
        }
    }

    private fun updateWinnerUI(user: User) {
        val isEmailUser = user.isEmailUser

        // Email users show their uid with commas turned into dots in the name field, and their
        // name in the username field.
        if (isEmailUser) {
            // Set the uid and the user's name
            nameWinnerTextView.text = user.uid.replace(",", ".")
            usernameWinnerTextView.text = user.name

            // Set the profile image
            val envelopeDrawable = requireActivity().getDrawable(R.drawable.email_envelope_user)
            // Cancels any pending load for an earlier winner, so that load cannot overwrite the
            // envelope when it completes.
            Picasso.get().cancelRequest(profilePhotoWinnerImageView)
            profilePhotoWinnerImageView.setImageDrawable(envelopeDrawable)
        } else {
            // Set the user's name and username
            nameWinnerTextView.text = user.name
            usernameWinnerTextView.text = user.username

            // Set profile image using Picasso
            val profileURL = user.profileImageURL
            // 140 dp converted to pixels, used as both target width and height so centerCrop
            // yields a square.
            val size = 140f.dpToPixels()
            // Without a valid URL no load is made, and the image view shows the default profile icon.
            if (profileURL.isValidUrl()) {
                Picasso.get().load(profileURL)
                    .resize(size, size)
                    .centerCrop()
                    .placeholder(R.drawable.ic_userprofile)
                    .into(profilePhotoWinnerImageView)
                profilePhotoWinnerImageView.clipToOutline = true // Round corners
                profilePhotoWinnerImageView.makeCircular()
            } else {
                // Same cancel as above, so a late load cannot replace the default icon.
                Picasso.get().cancelRequest(profilePhotoWinnerImageView)
                profilePhotoWinnerImageView.setImageResource(R.drawable.ic_userprofile)
            }

        }
    }

    private fun handlePickWinner() {
        // Disabled for the whole draw so a second tap cannot post a second, overlapping sequence.
        sorteoButton.isEnabled = false

        if (checkedInUsers.isEmpty()) {
            sorteoButton.isEnabled = true
            return
        }

        // One-based positions in random order; for 4 users this might be [3, 1, 4, 2].
        val randomNumbers = (1..checkedInUsers.size).shuffled()

        // Integer share of 2.5 s. With 4 users each step is 625 ms, so the numbers show at 0, 625,
        // 1250 and 1875 ms, all before the final step at 2500 ms. With more than 2500 users the
        // step rounds to 0 and every number posts at once.
        val delay = 2500L / randomNumbers.size

        randomNumbers.forEachIndexed { index, random ->
            drawHandler.postDelayed({
                sorteoNumberTextView.text = random.toString()
            }, index * delay)
        }

        // Once the sorteo is complete, select the winner
        drawHandler.postDelayed({
            sorteoButton.isEnabled = true
            // Turns the last shown position back into a list index; in the example above, 2
            // selects checkedInUsers[1], which matches the number left on screen.
            val index = randomNumbers.last() - 1
            setWinner(checkedInUsers[index])
            overlayView.visibility = View.VISIBLE
        }, 2500)
    }

    private fun reloadcheckedInRecyclerView() {
        // The adapter wraps the same list instance this fragment holds.
        checkedInAdapter = ScanTicketAdapter(context as FragmentActivity, checkedInUsers)
        checkedInRecyclerView.adapter = checkedInAdapter
        checkedInAdapter?.notifyDataSetChanged()
    }

    private fun closeFragment() {
        // Pops this screen when the activity's back stack has entries, otherwise closes the whole
        // activity.
        val fragmentManager = (context as FragmentActivity).supportFragmentManager

        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            (context as FragmentActivity).finish()
        }
    }



    companion object {
        @JvmStatic
        fun newInstance(event: Event, checkedInUsers: ArrayList<User>) =
            SorteoFragment().apply {
                // Both values are stored as Serializable, so Event and User must implement it;
                // onCreate reads them back under the same keys.
                arguments = Bundle().apply {
                    putSerializable("event", event)
                    putSerializable("checkedInUsers", checkedInUsers)
                }
            }
    }
}
