/*
 * Lets a new user choose between a person and a business account during onboarding, and checks a
 * business code against the Realtime Database before letting them continue. Tapping either card
 * restyles both cards, records the choice in accountType and sets the Next button. Apply queries
 * the "business-codes" node asynchronously, and its callback stores the code and updates Next.
 * Next forwards the chosen type, plus the stored code for a business, to NameActivity. Paired
 * enable and disable helpers keep each button's enabled flag and its look in step.
 */
package app.lorronex.bethere.activities.onboarding

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseException
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class AccountTypeActivity : AppCompatActivity() {

    private lateinit var personContainer: LinearLayout
    private lateinit var personImageView: ImageView
    private lateinit var personTitle: TextView
    private lateinit var personDescription: TextView
    private lateinit var businessContainer: LinearLayout
    private lateinit var businessImageView: ImageView
    private lateinit var businessTitle: TextView
    private lateinit var businessDescription: TextView
    private lateinit var businessCodeEditText: EditText
    private lateinit var applyBusinessCodeButton: Button
    private lateinit var backButton: Button
    private lateinit var nextButton: Button
    private lateinit var needCodeTextView: TextView


    /**
     * Starts as Person before any card is tapped, so pressing Next without a selection forwards
     * "Person"; only selectPersonAccount and selectBusinessAccount change it.
     */
    var accountType: AccountType = AccountType.Person
    /**
     * Read once from the launching intent in onCreate; when true the back button is hidden.
     */
    var isShowingAfterFacebook = false
    // The last code found valid; it is passed on and marked taken once the account is saved.
    private var businessCode: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_type)


        // Receive extra info from the calling activity
       isShowingAfterFacebook = intent.getBooleanExtra("isShowingAfterFacebook", false)


        // Get UI components
        backButton = this.findViewById(R.id.back_button_AccountTypeActivity)
        nextButton = this.findViewById(R.id.next_button_AccountTypeActivity)
        personContainer = this.findViewById(R.id.personContainer_AccountTypeActivity)
        personImageView = this.findViewById(R.id.personImageView_AccountTypeActivity)
        personTitle = this.findViewById(R.id.personTitle_AccountTypeActivity)
        personDescription = this.findViewById(R.id.personDescriptionLabel_AccountTypeActivity)
        businessContainer = this.findViewById(R.id.businessContainer_AccountTypeActivity)
        businessImageView = this.findViewById(R.id.businessImageView_AccountTypeActivity)
        businessTitle = this.findViewById(R.id.businessTitle_AccountTypeActivity)
        businessDescription = this.findViewById(R.id.businessDescriptionLabel_AccountTypeActivity)
        businessCodeEditText = this.findViewById(R.id.businessCode_editText_AccountTypeActivity)
        applyBusinessCodeButton = this.findViewById(R.id.applyBusinessCode_button_AccountTypeActivity)
        needCodeTextView = this.findViewById(R.id.needCode_textView_AccountTypeActivity)





        // Set Click Listeners
        // Back button
        backButton.setOnClickListener {
            // Closes this screen and returns to whichever activity started it.
            finish()
        }

        // Person Container
        personContainer.setOnClickListener {
            selectPersonAccount()
        }

        // Business Container
        businessContainer.setOnClickListener {
            selectBusinessAccount()
        }

        // Apply Button for Business code
        applyBusinessCodeButton.setOnClickListener {
            val code = businessCodeEditText.text.toString()
            // The lookup is asynchronous, so this lambda runs later, possibly after the user has
            // switched cards; the state of Next is then decided by accountType at callback time,
            // not at tap time.
            checkIfBusinessCodeIsValid(code) {isValid ->
                if (isValid) {

                    // Stored before Next is enabled, so whenever Business is selected and Next is
                    // enabled, openNameActivity has a code to send.
                    businessCode = code
                    Toast.makeText(this, getString(R.string.toast_valid_code), Toast.LENGTH_SHORT).show()
                    enableNextButton()

                } else {

                    Toast.makeText(this, getString(R.string.toast_invalid_code), Toast.LENGTH_SHORT).show()
                    // For a person account an invalid code must not block Next, which
                    // selectPersonAccount already enabled; any earlier valid code stays in
                    // businessCode.
                    if (accountType == AccountType.Business) disableNextButton()
                }
            }

        }


        // Next button
        nextButton.setOnClickListener {

            // Open Name Activity with the selected account type
            openNameActivity()
        }


        // If activity is being shown following a Facebook connection
        if (isShowingAfterFacebook) {

            backButton.visibility = View.GONE
        }

        // Update UI based on typing
        businessCodeEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editableText: Editable?) {


                val input = editableText.toString()
                // Runs after every edit, so Apply tracks whether the field is empty: typing "A"
                // enables it, and deleting back to "" disables it again.
                handleTextInputChange(input)

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Disable Apply Button at the start
        disableApplyButton()

    }


    private fun handleTextInputChange(input: String) {

        // Only emptiness is checked, so a code made only of spaces enables Apply and is sent to
        // the database as typed.
        if (input.isNotEmpty()) {

            enableApplyButton()
        } else {

            disableApplyButton()

        }

    }

    // A code is valid when its entry exists and is still marked "notTaken"
    private fun checkIfBusinessCodeIsValid(codeString: String, resultCallback: (Boolean) -> Unit) {

        // child() throws DatabaseException for keys that are not valid path segments, such as ones
        // containing '.', '#', '$', '[' or ']'. Catching it reports the code as invalid at once,
        // without a network call.
        val mDatabase = try {
            FirebaseDatabase.getInstance().reference.child("business-codes").child(codeString)
        } catch (e: DatabaseException) {
            resultCallback(false)
            return
        }
        // Reads the value once and detaches, so later changes to the entry do not trigger the
        // callback again.
        mDatabase.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {

                    // Shadows the parameter: from here codeString is the value stored in the
                    // database, not the code the user typed.
                    val codeString = snapshot.value as String

                    if (codeString == "notTaken") {

                        resultCallback(true)

                    } else {

                        // Any other stored string means the code is not available.
                        resultCallback(false)

                    }


                } else {

                    // No entry exists under the given key, so the code is unknown.
                    resultCallback(false)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                // Shows the error but never calls resultCallback, so Next keeps whatever state it
                // had before Apply was pressed.
                Toast.makeText(this@AccountTypeActivity, databaseError.message, Toast.LENGTH_SHORT).show()
            }
        })

    }


    private fun enableApplyButton() {

        // Enabling and restyling happen together so the button's look always matches whether it
        // responds to taps; disableApplyButton and the two Next helpers follow the same pattern
        // with their own colors.
        applyBusinessCodeButton.isEnabled = true
        applyBusinessCodeButton.setBackgroundResource(R.drawable.rounded_yellow)
        applyBusinessCodeButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark1d))
    }

    private fun disableApplyButton() {

        applyBusinessCodeButton.isEnabled = false
        applyBusinessCodeButton.setBackgroundResource(R.drawable.rounded_light_gray_8dp)
        applyBusinessCodeButton.setTextColor(Color.GRAY)
    }

    internal fun enableNextButton() {

        nextButton.isEnabled = true
        nextButton.setBackgroundResource(R.drawable.rounded_yellow)
        nextButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark1d))
    }

    internal fun disableNextButton() {

        nextButton.isEnabled = false
        nextButton.setBackgroundResource(R.drawable.rounded_light_gray_8dp)
        nextButton.setTextColor(Color.GRAY)
    }


    private fun openNameActivity() {
        val intent = Intent(this, NameActivity::class.java)
        // Sends the enum constant's name string, for example "Business", rather than the enum
        // itself.
        intent.putExtra("accountType", accountType.name)
        // Only business accounts carry the code; choosing Person after a valid code was applied
        // sends no businessCode extra.
        if (accountType == AccountType.Business) intent.putExtra("businessCode", businessCode)
        startActivity(intent)
    }


    private fun selectPersonAccount() {
        // Person container
        personContainer.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
        personTitle.setTextColor(ContextCompat.getColor(this, R.color.white))
        personDescription.setTextColor(ContextCompat.getColor(this, R.color.white))
        personImageView.setColorFilter(ContextCompat.getColor(this, R.color.white))
        // Business container
        businessContainer.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        businessTitle.setTextColor(ContextCompat.getColor(this, R.color.lightGray))
        businessDescription.setTextColor(ContextCompat.getColor(this, R.color.lightGray))
        businessImageView.setColorFilter(ContextCompat.getColor(this, R.color.lightGray))
        // Code input and button
        businessCodeEditText.visibility = View.GONE
        applyBusinessCodeButton.visibility = View.GONE
        needCodeTextView.visibility = View.GONE

        accountType = AccountType.Person
        // A person account needs no code, so Next is enabled at once.
        enableNextButton()
    }

    private fun selectBusinessAccount() {

        // Business container
        businessContainer.setBackgroundResource(R.drawable.rounded_dark_gray2d_white_border)
        businessTitle.setTextColor(ContextCompat.getColor(this, R.color.white))
        businessDescription.setTextColor(ContextCompat.getColor(this, R.color.white))
        businessImageView.setColorFilter(ContextCompat.getColor(this, R.color.white))
        // Code input and button
        businessCodeEditText.visibility = View.VISIBLE
        applyBusinessCodeButton.visibility = View.VISIBLE
        needCodeTextView.visibility = View.VISIBLE
        // Person container
        personContainer.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        personTitle.setTextColor(ContextCompat.getColor(this, R.color.lightGray))
        personDescription.setTextColor(ContextCompat.getColor(this, R.color.lightGray))
        personImageView.setColorFilter(ContextCompat.getColor(this, R.color.lightGray))

        accountType = AccountType.Business
        // Next stays disabled until Apply confirms a code again; a code applied earlier is still
        // in businessCode, but it does not re-enable Next by itself.
        disableNextButton()
    }

}
