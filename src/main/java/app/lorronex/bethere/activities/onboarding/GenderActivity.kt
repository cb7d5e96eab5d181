/*
 * Collects the gender step of onboarding. It reads the account type, name, birth date and optional
 * profile image URI from the launching Intent, lets the user pick one of four gender rows, and
 * forwards all of it plus the chosen gender to InterestsActivity. The four select methods follow
 * one pattern: each sets genderType, then repaints all four circle images and row backgrounds so
 * only the chosen row looks selected. genderType is the only selection state, and handleNext will
 * not move on while it is null. The view fields are lateinit, so onCreate must assign them before
 * any select method runs.
 */
package app.lorronex.bethere.activities.onboarding

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R

class GenderActivity : AppCompatActivity() {
    private lateinit var nextButton: Button
    private lateinit var backButton: Button

    private lateinit var womanLinearLayout: LinearLayout
    private lateinit var manLinearLayout: LinearLayout
    private lateinit var nonBinaryLinearLayout: LinearLayout
    private lateinit var notDiscloseLinearLayout: LinearLayout

    private lateinit var womanCircleImageView: ImageView
    private lateinit var manCircleImageView: ImageView
    private lateinit var nonBinaryCircleImageView: ImageView
    private lateinit var notDiscloseCircleImageView: ImageView

    private lateinit var accountType: AccountType
    private lateinit var name: String
    /**
     * These defaults are overwritten in onCreate from the Intent extras.
     */
    private var birthDay: Int = 1
    private var birthMonth: Int = 1
    private var birthYear: Int = 1
    private var profileImageUriString: String? = null
    /**
     * Null means nothing is chosen yet; handleNext uses this as its gate.
     */
    private var genderType: GenderType? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gender)

        // The enum travels as its name string, as handleNext writes it. valueOf throws if the text
        // matches no AccountType constant, and the !! throws if the extra is absent.
        accountType = AccountType.valueOf(intent.getStringExtra("accountType")!!)
        name = intent.getStringExtra("name")!!
        // Missing birth extras fall back to 1 instead of failing.
        birthDay = intent.getIntExtra("birthDay", 1)
        birthMonth = intent.getIntExtra("birthMonth", 1)
        birthYear = intent.getIntExtra("birthYear", 1)
        name = intent.getStringExtra("name")!!
        // May be null; it is passed on unchanged.
        profileImageUriString = intent.getStringExtra("profileImageUriString")

        womanLinearLayout = findViewById(R.id.woman_linearLayout_GenderActivity)
        manLinearLayout = findViewById(R.id.man_linearLayout_GenderActivity)
        nonBinaryLinearLayout = findViewById(R.id.nonBinary_linearLayout_GenderActivity)
        notDiscloseLinearLayout = findViewById(R.id.notDisclosed_linearLayout_GenderActivity)

        womanCircleImageView = findViewById(R.id.woman_circle_imageView_GenderActivity)
        manCircleImageView = findViewById(R.id.man_circle_imageView_GenderActivity)
        nonBinaryCircleImageView = findViewById(R.id.notbinary_circle_imageView_GenderActivity)
        notDiscloseCircleImageView = findViewById(R.id.notDisclosed_circle_imageView_GenderActivity)

        backButton = findViewById(R.id.back_button_GenderActivity)
        nextButton = findViewById(R.id.next_button_GenderActivity)

        // Closes this screen without returning any result.
        backButton.setOnClickListener {
            finish()
        }
        nextButton.setOnClickListener {
            handleNext()
        }

        womanLinearLayout.setOnClickListener { selectWoman() }
        manLinearLayout.setOnClickListener { selectMan() }
        nonBinaryLinearLayout.setOnClickListener { selectNonbinary() }
        notDiscloseLinearLayout.setOnClickListener { selectDontWantToDisclose() }
        // Starts the screen with no choice. This must come after the findViewById calls above,
        // because it writes to the lateinit image views and would otherwise throw
        // UninitializedPropertyAccessException.
        selectNone()
    }


    /**
     * Writes all four circles and backgrounds on every tap rather than only the previous and new
     * rows, so the display is right whatever was tapped before.
     */
    private fun selectWoman() {
        genderType = GenderType.Woman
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
        genderType = GenderType.Man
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
        genderType = GenderType.Nonbinary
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
        genderType = GenderType.NotDisclosed
        womanCircleImageView.setImageResource(R.drawable.circle_notselected)
        manCircleImageView.setImageResource(R.drawable.circle_notselected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_notselected)
        notDiscloseCircleImageView.setImageResource(R.drawable.circle_selected)

        womanLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        manLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        nonBinaryLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        notDiscloseLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
    }

    /**
     * Clears the choice and sets every circle to unselected. Unlike the other select methods, it
     * leaves the row backgrounds untouched.
     */
    private fun selectNone() {
        genderType = null
        womanCircleImageView.setImageResource(R.drawable.circle_notselected)
        manCircleImageView.setImageResource(R.drawable.circle_notselected)
        nonBinaryCircleImageView.setImageResource(R.drawable.circle_notselected)
        notDiscloseCircleImageView.setImageResource(R.drawable.circle_notselected)
    }

    /**
     * Advances only when a gender is chosen; otherwise it shows a short toast and stays on this
     * screen.
     */
    private fun handleNext() {
        // Copying the mutable property into a local val lets the null check smart-cast it for
        // gender.name below.
        val gender = genderType
        if (gender != null) {
            val intent = Intent(this, InterestsActivity::class.java)
            // Enum values go out as name strings, such as "Manager" becoming "Manager" for a
            // constant of that name, and are read back with valueOf, as onCreate does here.
            intent.putExtra("accountType", accountType.name)
            intent.putExtra("name", name!!)
            intent.putExtra("birthDay", birthDay!!)
            intent.putExtra("birthMonth", birthMonth!!)
            intent.putExtra("birthYear", birthYear!!)
            // Forwarded even when null, so the next screen sees the same absent value.
            intent.putExtra("profileImageUriString", profileImageUriString)
            // A Nonbinary choice is sent as the string "Nonbinary".
            intent.putExtra("genderType", gender.name)
            startActivity(intent)
        } else {
            Toast.makeText(this, "Please select a gender.", Toast.LENGTH_SHORT).show()
        }
    }
}
