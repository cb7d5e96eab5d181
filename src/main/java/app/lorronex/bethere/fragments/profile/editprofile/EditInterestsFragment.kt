/*
 * Lets the user re-pick interests from categoriesList in a multi-select flexbox grid, starting
 * from the interests already stored on currentUser. Selections are kept as section/item IndexPaths
 * in selectedIndices, and that same list instance is handed to InterestsAdapter; each
 * onInterestUpdated callback recounts it to refresh the counter and the Done button. Done is
 * enabled only with three or more selections. Pressing it maps the index paths back to Interest
 * objects and writes them under users/<uid>/interests in Firebase. On success it updates
 * currentUser, notifies listener and closes the screen.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.activities.createevent.FlexboxItemDecoration
import app.lorronex.bethere.activities.createevent.business.stringRepresentation
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.activities.onboarding.categoriesList
import app.lorronex.bethere.adapters.IndexPath
import app.lorronex.bethere.adapters.InterestsAdapter
import app.lorronex.bethere.adapters.OnInterestSelectedListener

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.firebase.database.FirebaseDatabase

import java.util.ArrayList

class EditInterestsFragment : Fragment(), OnInterestSelectedListener {

    private lateinit var backButton: Button
    private lateinit var doneButton: TextView
    private lateinit var selectedTextView: TextView
    private lateinit var numberSelectedTextView: TextView
    private var interestsRecyclerView: RecyclerView? = null
    private var interestAdapter: InterestsAdapter? = null

    /**
     * The user's saved interests, replaced in populateSelectedIndices and used only for the
     * contains checks there.
     */
    private var interests = ArrayList<Interest>()
    /**
     * Shared by reference with the adapter, so it is cleared and refilled in place rather than
     * reassigned.
     */
    private val selectedIndices = mutableListOf<IndexPath>()

    // Notified when the interests have been saved
    var listener: OnEditProfileSelectedListener? = null

    //  This function retrieves the currently selected interests based on user selection.
    private fun getSelectedInterests(): List<Interest> {
        // Looks up each IndexPath as categoriesList[section].getInterests()[item], so IndexPath(1,
        // 2) yields the third interest of the second category, and results keep the order of
        // selectedIndices. A path whose section or item is out of range, such as section 9 when
        // only 5 categories exist, is dropped rather than throwing.
        return selectedIndices.mapNotNull { indexPath ->
            categoriesList.getOrNull(indexPath.section)
                ?.getInterests()?.getOrNull(indexPath.item)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_interests, container, false)

        // Initialize back button
        backButton = view.findViewById(R.id.back_button_EditInterestsFragment)

        // Initialize done button
        doneButton = view.findViewById(R.id.done_textView_EditInterestsFragment)

        selectedTextView = view.findViewById(R.id.selected_textView_EditInterestsFragment)
        numberSelectedTextView = view.findViewById(R.id.number_selected_textView_EditInterestsFragment)

        // Initialize interests RecyclerView
        interestsRecyclerView = view.findViewById(R.id.interests_recyclerView_EditInterestsFragment)
        interestsRecyclerView?.addItemDecoration(FlexboxItemDecoration(8))

        // Setup RecyclerView with Flexbox layout
        val layoutManager = FlexboxLayoutManager(context).apply {
            // Chips are laid out along rows and packed toward the start edge.
            flexDirection = FlexDirection.ROW
            justifyContent = JustifyContent.FLEX_START
        }
        interestsRecyclerView?.layoutManager = layoutManager

        // Must run before the adapter is built so the adapter starts with the user's saved
        // interests already marked.
        populateSelectedIndices()

        // Create and set adapter
        interestAdapter = InterestsAdapter(context as FragmentActivity, categoriesList, this, selectedIndices, isSelectMultiple = true)
        interestsRecyclerView?.adapter = interestAdapter

        // Click listeners
        backButton.setOnClickListener {
           closeFragment()
        }
        doneButton.setOnClickListener{
            handleDone()
        }

        // Sets the counter and Done state from the pre-selected list; a user with two saved
        // interests sees 2 and a disabled Done.
        updateNextButtonState()
        return view
    }

    /**
     * Pops the back stack when this screen was pushed onto it; otherwise there is nothing to
     * return to, so the host activity is finished.
     */
    fun closeFragment() {
        val activity = context as FragmentActivity
        val fragmentManager: FragmentManager = activity.supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            activity.finish()
        }
    }

    /**
     * Marks every position in categoriesList whose interest is found in the saved list, using the
     * interests' equality. An interest listed under two categories gets two IndexPaths. When
     * currentUser is null, no interest is pre-selected.
     */
    private fun populateSelectedIndices() {
        // Clear previous selections
        selectedIndices.clear()

        // Check if currentUser is not null before proceeding
        if (currentUser != null) {
            // Retrieve the user's previously selected interests from the currentUser
            interests = currentUser!!.getInterests()

            // Iterate over all categories and their interests to re-select them
            categoriesList.forEachIndexed { sectionIndex, category ->
                category.getInterests().forEachIndexed { interestIndex, interest ->
                    // If the user previously selected this interest, add its IndexPath to selectedIndices
                    if (interests.contains(interest)) {
                        selectedIndices.add(IndexPath(sectionIndex, interestIndex))
                    }
                }
            }
        }
    }

    private fun updateNextButtonState() {
        val count = selectedIndices.size
        numberSelectedTextView.text = count.toString()

        // Three is the minimum: 2 selections keep Done disabled, 3 enable it.
        if (count >= 3) {
            enableNextButton()
        } else {
            disableNextButton()
        }
    }

    private fun enableNextButton() {
        doneButton.isEnabled = true
        doneButton.alpha = 1f // Full opacity for enabled state
    }

    private fun disableNextButton() {
        doneButton.isEnabled = false
        // The reduced alpha is only a visual cue; isEnabled is what blocks the clicks.
        doneButton.alpha = 0.6f // Slightly transparent for disabled state
    }

    private fun handleDone() {
        // Show progress dialog
        val progressDialog = ProgressDialog(context)
        // Set title or message for the progress dialog
        val setTitle = (context as FragmentActivity).getString(R.string.progress_dialog_editprofile_name_title)
        val setMessage = (context as FragmentActivity).getString(R.string.progress_dialog_please_wait)
        progressDialog.setTitle(setTitle)
        progressDialog.setMessage(setMessage)
        // The dialog stays up until the Firebase success or failure listener dismisses it, and
        // touching outside cannot close it early.
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()

        val selectedInterests = getSelectedInterests()

        updateFirebaseDatabase(selectedInterests, progressDialog)
    }

    private fun updateFirebaseDatabase(updatedInterests: List<Interest>, progressDialog: ProgressDialog) {
        // Check if currentUser is not null
        if (currentUser != null) {
            // Update firebase database table
            val currentUserId = currentUser!!.uid
            val databaseReferenceUsers = FirebaseDatabase.getInstance().reference.child("users")

            // Convert the updatedInterests list to a map with indices as keys
            val interestsMap = updatedInterests.mapIndexed { index, interest ->
                index.toString() to interest.stringRepresentation()
            }.toMap()

            val updatedUserData = HashMap<String, Any>()
            updatedUserData["interests"] = interestsMap

            // Update firebase user table
            databaseReferenceUsers.child(currentUserId).updateChildren(updatedUserData)
                .addOnSuccessListener {
                    progressDialog.dismiss()
                    // Interests successfully updated
                    val activity = context as? FragmentActivity
                    if (activity != null) {
                        val updatedStringToDisplay = activity.getString(R.string.edit_profile_updated_successfully)
                        Toast.makeText(activity, updatedStringToDisplay, Toast.LENGTH_SHORT).show()
                    }

                    // Update current user interests immediately
                    currentUser!!.setInterests(updatedInterests as ArrayList<Interest>)

                    // Notify the listener of the updated interests
                    listener?.onInterestsUpdated(updatedInterests as ArrayList<Interest>)

                    // closeFragment reads the context, so it is called only while the fragment is
                    // still attached.
                    if (isAdded) {
                        closeFragment()
                    }
                }
                .addOnFailureListener {
                    // On failure the selection and the screen are kept, so the user can press Done
                    // again.
                    progressDialog.dismiss()
                    // Failed to update interests
                    val activity = context as? FragmentActivity
                    if (activity != null) {
                        val updatedStringToDisplay = activity.getString(R.string.edit_profile_failed_update)
                        Toast.makeText(activity, updatedStringToDisplay, Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    /**
     * Invoked by the adapter as interests are toggled; the argument is ignored and the count is
     * taken from selectedIndices.
     */
    override fun onInterestUpdated(interest: Interest?) {
        updateNextButtonState()
    }
}
