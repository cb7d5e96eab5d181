/*
 * Lets the user pick which gender an event is for from four mutually exclusive rows and hands the
 * choice back through a callback. newInstance stores the starting value in the arguments, onCreate
 * reads it into genderType, and onCreateView binds the views, wires the rows to the select helpers
 * and calls one helper to show the starting choice. Each helper sets genderType and repaints all
 * four rows, so the field and the screen stay in step. The done button reports genderType to the
 * listener set by useInterface and then leaves the screen, while the back button leaves without
 * reporting anything.
 */
package app.lorronex.bethere.fragments.business.editevent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import app.lorronex.bethere.R
import app.lorronex.bethere.activities.onboarding.GenderType

class EditEventGenderFragment : Fragment() {
    private lateinit var backButton: Button
    private lateinit var doneButton: TextView
    private lateinit var womanLinearLayout: LinearLayout
    private lateinit var manLinearLayout: LinearLayout
    private lateinit var nonBinaryLinearLayout: LinearLayout
    private lateinit var allGendersLinearLayout: LinearLayout
    private lateinit var womanCircleImageView: ImageView
    private lateinit var manCircleImageView: ImageView
    private lateinit var nonBinaryCircleImageView: ImageView
    private lateinit var allGendersCircleImageView: ImageView
    /**
     * Current choice; null stands for all genders, matching what selectAllGenders writes and what
     * the done button sends.
     */
    private var genderType: GenderType? = null

    /**
     * Must be set through useInterface before the done button is tapped, since reading an unset
     * lateinit property throws.
     */
    lateinit var editEventGenderFragmentInterface: EditEventGenderFragmentInterface

    fun useInterface(adapterInterface: EditEventGenderFragmentInterface) {
        this.editEventGenderFragmentInterface = adapterInterface
    }

    companion object {
        @JvmStatic
        fun newInstance(genderType: GenderType?) =
            EditEventGenderFragment().apply {
                // Stores the value under the same key onCreate reads back; a null choice travels
                // as null, which then shows the all genders row.
                arguments = Bundle().apply {
                    putSerializable("genderType", genderType)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments genderType stays null, so the screen opens with all genders selected.
        arguments?.let {
            genderType = it.getSerializable("genderType") as GenderType?
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_edit_event_gender, container, false)

        backButton = view.findViewById(R.id.back_button_EditEventGenderFragment)
        doneButton = view.findViewById(R.id.done_button_EditEventGenderFragment)

        womanLinearLayout = view.findViewById(R.id.woman_linearLayout_EditEventGenderFragment)
        manLinearLayout = view.findViewById(R.id.man_linearLayout_EditEventGenderFragment)
        nonBinaryLinearLayout = view.findViewById(R.id.nonBinary_linearLayout_EditEventGenderFragment)
        allGendersLinearLayout = view.findViewById(R.id.allGenders_linearLayout_EditEventGenderFragment)

        womanCircleImageView = view.findViewById(R.id.woman_circle_imageView_EditEventGenderFragment)
        manCircleImageView = view.findViewById(R.id.man_circle_imageView_EditEventGenderFragment)
        nonBinaryCircleImageView = view.findViewById(R.id.notbinary_circle_imageView_EditEventGenderFragment)
        allGendersCircleImageView = view.findViewById(R.id.allGenders_circle_imageView_EditEventGenderFragment)

        // Each row calls its helper, which changes both genderType and the highlight in one step.
        womanLinearLayout.setOnClickListener {
            selectWoman()
        }
        manLinearLayout.setOnClickListener {
            selectMan()
        }
        nonBinaryLinearLayout.setOnClickListener {
            selectNonbinary()
        }
        allGendersLinearLayout.setOnClickListener {
            selectAllGenders()
        }

        // Shows the starting choice; any value other than Woman, Man and Nonbinary, null included,
        // falls to the all genders row. This has to run after the findViewById calls, because the
        // helpers draw on those views.
        if(genderType == GenderType.Woman) {
            selectWoman()
        } else if (genderType == GenderType.Man) {
            selectMan()
        } else if (genderType == GenderType.Nonbinary) {
            selectNonbinary()
        } else {
            selectAllGenders()
        }

        backButton.setOnClickListener {
            // Leaves the screen by popping the back stack when it has entries, otherwise by
            // closing the hosting activity; no choice is reported.
            val activity = this.context as FragmentActivity
            val fragmentManager = activity.supportFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            } else {
                activity.finish()
            }
        }

        doneButton.setOnClickListener {
            // Reports the choice, then leaves the same way as the back button; for example,
            // tapping the Man row and then done sends GenderType.Man, while tapping the all
            // genders row sends null.
            editEventGenderFragmentInterface.handleSendGenderType(genderType)

            val activity = this.context as FragmentActivity
            val fragmentManager = activity.supportFragmentManager

            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            } else {
                activity.finish()
            }
        }

        return view
    }

    /**
     * Marks the Woman row: its circle gets the selected drawable and its row the white-bordered
     * background, and the other three rows are reset, so exactly one row looks selected after any
     * call.
     */
    private fun selectWoman() {
        genderType = GenderType.Woman
        womanCircleImageView.setImageResource(R.drawable.circle_selected)
        manCircleImageView.setImageResource(R.drawable.circle_notselected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_notselected)
        allGendersCircleImageView.setImageResource(R.drawable.circle_notselected)

        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        allGendersLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
    }

    /**
     * Same pattern as selectWoman, with the Man row highlighted.
     */
    private fun selectMan() {
        genderType = GenderType.Man
        womanCircleImageView.setImageResource(R.drawable.circle_notselected)
        manCircleImageView.setImageResource(R.drawable.circle_selected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_notselected)
        allGendersCircleImageView.setImageResource(R.drawable.circle_notselected)

        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        allGendersLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
    }

    /**
     * Same pattern, with the Nonbinary row highlighted.
     */
    private fun selectNonbinary() {
        genderType = GenderType.Nonbinary
        womanCircleImageView.setImageResource(R.drawable.circle_notselected)
        manCircleImageView.setImageResource(R.drawable.circle_notselected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_selected)
        allGendersCircleImageView.setImageResource(R.drawable.circle_notselected)

        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
        allGendersLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
    }

    /**
     * Same pattern, with the all genders row highlighted.
     */
    private fun selectAllGenders() {
        // No gender type means the event is open to all genders
        genderType = null
        womanCircleImageView.setImageResource(R.drawable.circle_notselected)
        manCircleImageView.setImageResource(R.drawable.circle_notselected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_notselected)
        allGendersCircleImageView.setImageResource(R.drawable.circle_selected)

        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        allGendersLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
    }
}
