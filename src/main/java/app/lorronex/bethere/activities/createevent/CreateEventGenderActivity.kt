/*
 * Lets the user choose which gender an event is meant for and returns that choice to the screen
 * that opened it. onCreate binds the views, connects each of the four option rows to its select
 * method, and starts with the all-genders option chosen. Each select method stores the choice in
 * genderType and restyles all four rows, so exactly one row shows the selected circle and the
 * bordered background. Done returns genderType inside a nested Bundle with RESULT_OK. Back closes
 * the screen without setting a result, so the caller gets Android's default RESULT_CANCELED. Both
 * buttons close with the same slide-down animation.
 */
package app.lorronex.bethere.activities.createevent

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.onboarding.GenderType

/**
 * Request code for starting this screen for a result; this class never reads it itself.
 */
const val RequestCodeCreateEventGenderActivity = 18

class CreateEventGenderActivity : AppCompatActivity() {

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
     * The current choice, which Done returns. Null means no gender restriction and is the value
     * selectAllGenders sets, so a caller that reads null should treat it as "all genders".
     */
    private var genderType: GenderType? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event_gender)

        backButton = findViewById(R.id.back_button_CreateEventGenderActivity)
        doneButton = findViewById(R.id.done_button_CreateEventGenderActivity)
        womanLinearLayout = findViewById(R.id.woman_linearLayout_CreateEventGenderActivity)
        manLinearLayout = findViewById(R.id.man_linearLayout_CreateEventGenderActivity)
        nonBinaryLinearLayout = findViewById(R.id.nonBinary_linearLayout_CreateEventGenderActivity)
        allGendersLinearLayout = findViewById(R.id.allGenders_linearLayout_CreateEventGenderActivity)
        womanCircleImageView = findViewById(R.id.woman_circle_imageView_CreateEventGenderActivity)
        manCircleImageView = findViewById(R.id.man_circle_imageView_CreateEventGenderActivity)
        nonBinaryCircleImageView = findViewById(R.id.notbinary_circle_imageView_CreateEventGenderActivity)
        allGendersCircleImageView = findViewById(R.id.allGenders_circle_imageView_CreateEventGenderActivity)

        // Each row toggles the selection through its own select method, and the handler for every
        // row updates all four rows.
        womanLinearLayout.setOnClickListener { selectWoman() }
        manLinearLayout.setOnClickListener { selectMan() }
        nonBinaryLinearLayout.setOnClickListener { selectNonbinary() }
        allGendersLinearLayout.setOnClickListener { selectAllGenders() }
        // set default selected state
        selectAllGenders()

        backButton.setOnClickListener {
            finish()
            // Called right after finish so the closing screen slides down while the screen below
            // stays still.
            overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
        }

        doneButton.setOnClickListener {
            val bundle = Bundle()
            // Null is stored as is when all genders is chosen. The caller must first read the
            // "eventGenderBundle" extra, then the "eventGender" key inside it.
            bundle.putSerializable("eventGender", genderType)
            val intent = Intent()
            intent.putExtra("eventGenderBundle", bundle)
            // setResult has to run before finish, or the caller would not receive this Intent.
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
        }

    }

    /**
     * Marks Woman as chosen: the woman row gets the selected circle and bordered background, and
     * the other three rows are reset.
     */
    private fun selectWoman() {
        this.genderType = GenderType.Woman
        // All four rows are set on every call instead of only the previous choice, so no earlier
        // selection can stay highlighted. A new option row would need lines in every select
        // method.
        womanCircleImageView.setImageResource(R.drawable.circle_selected)
        manCircleImageView.setImageResource(R.drawable.circle_notselected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_notselected)
        allGendersCircleImageView.setImageResource(R.drawable.circle_notselected)
        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        allGendersLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
    }

    private fun selectMan() {
        // Same pattern as selectWoman, applied to the man row.
        this.genderType = GenderType.Man
        womanCircleImageView.setImageResource(R.drawable.circle_notselected)
        manCircleImageView.setImageResource(R.drawable.circle_selected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_notselected)
        allGendersCircleImageView.setImageResource(R.drawable.circle_notselected)
        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        allGendersLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
    }

    private fun selectNonbinary() {
        // Same pattern as selectWoman, applied to the non-binary row.
        this.genderType = GenderType.Nonbinary
        womanCircleImageView.setImageResource(R.drawable.circle_notselected)
        manCircleImageView.setImageResource(R.drawable.circle_notselected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_selected)
        allGendersCircleImageView.setImageResource(R.drawable.circle_notselected)
        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
        allGendersLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
    }

    private fun selectAllGenders() {
        // All genders is stored as null rather than as a GenderType value, so Done returns null
        // for this option.
        this.genderType = null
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
