/*
 * Lets the signed-in user pick one of four gender options and save the choice to Firebase Realtime
 * Database, allowing a change only once 30 days have passed since the last recorded one.
 * onCreateView binds the views, wires the click handlers, highlights the stored gender and then
 * enables or disables editing from the in-memory currentUser's genderHistory. The select functions
 * share one piece of state, the genderType field, which handleDone later reads. Saving writes the
 * new value, then appends a timestamped history entry, then updates currentUser in memory,
 * notifies the listener and closes the screen.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import android.app.AlertDialog
import android.app.ProgressDialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.currentUser
import com.google.firebase.database.FirebaseDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EditGenderFragment : Fragment() {
    private lateinit var womanLinearLayout: LinearLayout
    private lateinit var manLinearLayout: LinearLayout
    private lateinit var nonBinaryLinearLayout: LinearLayout
    private lateinit var notDiscloseLinearLayout: LinearLayout
    private lateinit var womanTextView: TextView
    private lateinit var manTextView: TextView
    private lateinit var nonBinaryTextView: TextView
    private lateinit var notDisclosedTextView: TextView
    private lateinit var womanCircleImageView: ImageView
    private lateinit var manCircleImageView: ImageView
    private lateinit var nonBinaryCircleImageView: ImageView
    private lateinit var notDiscloseCircleImageView: ImageView

    private lateinit var backButton: Button
    private lateinit var doneButton: TextView
    private lateinit var errorTextView: TextView
    private lateinit var exclamationImageView: ImageView

    /**
     * Holds the pending choice. The select functions and setupCurrentGender write it and
     * handleDone reads it, so one of them must run before Done is tapped.
     */
    private lateinit var genderType: GenderType
    /**
     * Mirrors the last value passed to setAbleToEdit. It starts true, so it stays true when
     * checkIfAbleToEdit finds no currentUser.
     */
    private var isAbleToEdit: Boolean = true
    /**
     * Set by checkIfAbleToEdit to the newest genderHistory timestamp, or null when there is no
     * history. setAbleToEdit(false) reads it to put the date into the restriction message.
     */
    var lastEditedTimestamp: Long? = null

    /**
     * Receives onGenderUpdated only after both database writes succeed and only while the fragment
     * is still added.
     */
    var listener: OnEditProfileSelectedListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_edit_gender, container, false)

        womanLinearLayout = rootView.findViewById(R.id.woman_linearLayout_EditGenderFragment)
        manLinearLayout = rootView.findViewById(R.id.man_linearLayout_EditGenderFragment)
        nonBinaryLinearLayout = rootView.findViewById(R.id.nonBinary_linearLayout_EditGenderFragment)
        notDiscloseLinearLayout = rootView.findViewById(R.id.notDisclosed_linearLayout_EditGenderFragment)
        womanTextView = rootView.findViewById(R.id.woman_textView_EditGenderFragment)
        manTextView = rootView.findViewById(R.id.man_textView_EditGenderFragment)
        nonBinaryTextView = rootView.findViewById(R.id.nonbinary_textView_EditGenderFragment)
        notDisclosedTextView = rootView.findViewById(R.id.notDisclosed_textView_EditGenderFragment)

        womanCircleImageView = rootView.findViewById(R.id.woman_circle_imageView_EditGenderFragment)
        manCircleImageView = rootView.findViewById(R.id.man_circle_imageView_EditGenderFragment)
        nonBinaryCircleImageView = rootView.findViewById(R.id.notbinary_circle_imageView_EditGenderFragment)
        notDiscloseCircleImageView = rootView.findViewById(R.id.notDisclosed_circle_imageView_EditGenderFragment)

        backButton = rootView.findViewById(R.id.back_button_EditGenderFragment)
        doneButton = rootView.findViewById(R.id.done_button_EditGenderFragment)
        errorTextView = rootView.findViewById(R.id.error_textView_EditGenderFragment)
        exclamationImageView = rootView.findViewById(R.id.exclamation_imageView_EditGenderFragment)

        // The order matters: setupCurrentGender sets genderType and highlights a row, and
        // checkIfAbleToEdit runs last because setAbleToEdit recolors every bound view and needs
        // lastEditedTimestamp already set.
        setupListeners()
        setupCurrentGender()
        checkIfAbleToEdit()

        return rootView
    }

    /**
     * The four rows only move the visible selection. setAbleToEdit(false) sets each row's
     * isEnabled to false, and a disabled View does not deliver these clicks.
     */
    private fun setupListeners() {
        womanLinearLayout.setOnClickListener {
            selectWoman()
        }

        manLinearLayout.setOnClickListener {
            selectMan()
        }

        nonBinaryLinearLayout.setOnClickListener {
            selectNonbinary()
        }
        notDiscloseLinearLayout.setOnClickListener {
            selectDontWantToDisclose()
        }

        backButton.setOnClickListener {
            closeFragment()
        }

        doneButton.setOnClickListener {
            handleDone()
        }
    }

    /**
     * The progress dialog cannot be dismissed by tapping outside it. Only the success and failure
     * callbacks in updateFirebaseDatabase dismiss it.
     */
    private fun handleDone(){
        val progressDialog = ProgressDialog(context)
        progressDialog.setTitle(getString(R.string.progress_dialog_editprofile_name_title))
        progressDialog.setMessage(getString(R.string.progress_dialog_please_wait))
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()

        updateFirebaseDatabase(genderType, progressDialog)
    }

    /**
     * Runs two chained writes: updateChildren replaces only users/<uid>/genderType with the enum's
     * toString, then push() adds a {value, timestamp} entry under a generated key in
     * editHistory/genderHistory. It returns without writing when there is no currentUser.
     */
    private fun updateFirebaseDatabase(updatedGenderType: GenderType, progressDialog: ProgressDialog) {
        val userId = currentUser?.uid ?: return

        val databaseReference = FirebaseDatabase.getInstance().reference.child("users")

        val updatedFields = hashMapOf<String, Any>(
            "genderType" to updatedGenderType.toString()
        )

        databaseReference.child(userId).updateChildren(updatedFields)
            .addOnSuccessListener {
                // The dialog closes once the first write succeeds, so the history write runs with
                // no dialog on screen.
                progressDialog.dismiss()
                // The same device-clock timestamp goes into the database entry and the local
                // history, so the next 30-day check counts from this moment.
                val timestamp = System.currentTimeMillis()

                val historyEntry = hashMapOf(
                    "value" to updatedGenderType.toString(),
                    "timestamp" to timestamp
                )
                databaseReference.child(userId).child("editHistory").child("genderHistory").push().setValue(historyEntry)
                    .addOnSuccessListener {
                        // currentUser is updated before the isAdded check, so the in-memory user
                        // stays in step with the database even if the fragment has been detached
                        // meanwhile.
                        currentUser?.genderType = updatedGenderType
                        currentUser?.addToGenderHistory(updatedGenderType, timestamp)
                        // getString and the Toast need an attached fragment, so a detached
                        // fragment stops here.
                        if (!isAdded) return@addOnSuccessListener
                        Toast.makeText(context, getString(R.string.edit_profile_updated_successfully), Toast.LENGTH_SHORT).show()
                        listener?.onGenderUpdated(updatedGenderType)
                        closeFragment()
                    }.addOnFailureListener { e ->
                        progressDialog.dismiss()
                        if (!isAdded) return@addOnFailureListener
                        showErrorDialog(getString(R.string.edit_profile_failed_update))
                    }
            }.addOnFailureListener { e ->
                progressDialog.dismiss()
                if (!isAdded) return@addOnFailureListener
                showErrorDialog(getString(R.string.edit_profile_failed_update))
            }
    }

    private fun showErrorDialog(message: String) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Casts context to FragmentActivity. It pops the top back-stack entry when one exists;
     * otherwise it finishes the host activity.
     */
    private fun closeFragment() {
        val activity = context as FragmentActivity
        val fragmentManager = activity.supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            activity.finish()
        }
    }

    /**
     * With no currentUser it returns early, leaving genderType unset and no row highlighted. The
     * when has no else branch, so any value other than these four is kept in genderType with no
     * row highlighted.
     */
    private fun setupCurrentGender() {
        val user = currentUser ?: return
        this.genderType = user.genderType

        when {
            genderType == GenderType.Man -> selectMan()
            genderType == GenderType.Woman -> selectWoman()
            genderType == GenderType.Nonbinary -> selectNonbinary()
            genderType == GenderType.NotDisclosed -> selectDontWantToDisclose()
        }
    }

    fun isAbleToEdit(): Boolean {
        return isAbleToEdit
    }

    /**
     * Calls requireContext, so it needs the fragment attached and the views bound. Allowed means
     * white labels, white circle tints, an enabled Done button and the 30-day warning text.
     * Disallowed means placeholderGray labels and circles, a disabled Done button and a darkRed
     * restriction message.
     */
    fun setAbleToEdit(isAllowed: Boolean) {
        isAbleToEdit = isAllowed
        val enabledColor = Color.WHITE

        listOf(womanLinearLayout, manLinearLayout, nonBinaryLinearLayout, notDiscloseLinearLayout).forEach { it.isEnabled = isAllowed }

        val disabledColor = requireContext().getColor(R.color.placeholderGray)

        val textViewColor = if (isAllowed) enabledColor else disabledColor
        listOf(womanTextView, manTextView, nonBinaryTextView, notDisclosedTextView).forEach { it.setTextColor(textViewColor) }

        val circleColor = if (isAllowed) enabledColor else disabledColor
        listOf(womanCircleImageView, manCircleImageView, nonBinaryCircleImageView, notDiscloseCircleImageView).forEach { it.setColorFilter(circleColor) }

        if (isAllowed) {
            enableDoneButton()
            exclamationImageView.setColorFilter(enabledColor)
            errorTextView.setTextColor(enabledColor)
            errorTextView.text = getString(R.string.edit_gender_30_days_warning)
        } else {
            disableDoneButton()
            val restrictionColor = requireContext().getColor(R.color.darkRed)
            errorTextView.setTextColor(restrictionColor)
            exclamationImageView.setColorFilter(restrictionColor)
            // Call this only after lastEditedTimestamp is set; otherwise the message falls back to
            // the text without a date.
            errorTextView.text = getEditRestrictionMessage(lastEditedTimestamp)
        }
    }

    /**
     * Enables Done and sets its text to white; disableDoneButton below is the gray, disabled
     * counterpart.
     */
    private fun enableDoneButton(){
        doneButton.isEnabled = true
        doneButton.setTextColor(Color.WHITE)
    }

    private fun disableDoneButton(){
        val grayColor =  requireContext().getColor(R.color.placeholderGray)
        doneButton.isEnabled = false
        doneButton.setTextColor(grayColor)
    }

    /**
     * Does nothing when currentUser is null, so editing stays enabled and the layout's default
     * colors remain.
     */
    private fun checkIfAbleToEdit(){
        val user = currentUser
        if (user != null) {
            val currentTimeInMillis = System.currentTimeMillis()

            // genderHistory entries are pairs whose second element is an epoch-millisecond
            // timestamp. maxByOrNull picks the newest one, or returns null for an empty history.
            val latestEditEntry = user.genderHistory.maxByOrNull { it.second }
            // The threshold is Long math: 30L*24*60*60*1000 = 2,592,000,000 ms, which is above
            // Int's maximum of 2,147,483,647. Example: an edit 29 days ago gives 2,505,600,000 ms,
            // which is below the threshold, so editing is disabled.
            lastEditedTimestamp = latestEditEntry?.second

            // Editing is allowed once 30 days have passed since the latest change
            setAbleToEdit(latestEditEntry == null || (currentTimeInMillis - latestEditEntry.second) >= 30L * 24 * 60 * 60 * 1000)
        }
    }

    /**
     * Formats as full month name, day, four-digit year and 12-hour time with an AM/PM marker in
     * the device's default locale. A null timestamp yields an empty string.
     */
    fun formatDateFromTimestamp(timestamp: Long?): String {
        return if (timestamp != null) {
            val date = Date(timestamp)
            val format = SimpleDateFormat("MMMM d, yyyy h:mm a", Locale.getDefault())
            format.format(date)
        } else {
            ""
        }
    }

    /**
     * Builds the text as first part, a space, the formatted date, a period and a space, then the
     * second part. A null timestamp uses the no-time string instead.
     */
    fun getEditRestrictionMessage(lastEditedTimestamp: Long?): String {
        return if (lastEditedTimestamp != null) {
            val lastEditedDate = formatDateFromTimestamp(lastEditedTimestamp)
            val not_allowed_1 = getString(R.string.edit_gender_not_allowed_1)
            val not_allowed_2 = getString(R.string.edit_gender_not_allowed_2)
            "$not_allowed_1 $lastEditedDate. $not_allowed_2"
        } else {
            getString(R.string.edit_gender_not_allowed_noTime)
        }
    }

    /**
     * Like the other three select functions, it marks one row with the selected circle and
     * white-bordered background and resets the other three. Nothing is saved until Done is tapped.
     */
    private fun selectWoman() {
        genderType =  GenderType.Woman

        womanCircleImageView.setImageResource(R.drawable.circle_selected)
        manCircleImageView.setImageResource(R.drawable.circle_notselected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_notselected)
        notDiscloseCircleImageView.setImageResource(R.drawable.circle_notselected)

        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        notDiscloseLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
    }

    private fun selectMan() {
        genderType =  GenderType.Man

        womanCircleImageView.setImageResource(R.drawable.circle_notselected)
        manCircleImageView.setImageResource(R.drawable.circle_selected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_notselected)
        notDiscloseCircleImageView.setImageResource(R.drawable.circle_notselected)

        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        notDiscloseLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
    }

    private fun selectNonbinary() {
        genderType =  GenderType.Nonbinary

        womanCircleImageView.setImageResource(R.drawable.circle_notselected)
        manCircleImageView.setImageResource(R.drawable.circle_notselected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_selected)
        notDiscloseCircleImageView.setImageResource(R.drawable.circle_notselected)

        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
        notDiscloseLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
    }

    private fun selectDontWantToDisclose() {
        genderType =  GenderType.NotDisclosed

        womanCircleImageView.setImageResource(R.drawable.circle_notselected)
        manCircleImageView.setImageResource(R.drawable.circle_notselected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_notselected)
        notDiscloseCircleImageView.setImageResource(R.drawable.circle_selected)

        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        notDiscloseLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
    }
}
