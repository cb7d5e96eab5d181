/*
 * Collects the user's display name during onboarding and hands it to the next onboarding screen.
 * The account type and a social-sign-in flag arrive as intent extras and are read first in
 * onCreate. The Next button's enabled state follows the text through a watcher. The Next button
 * and the keyboard action both send the trimmed name to handleNext, which validates it and routes
 * by account type. When the signed-in Firebase user has a Facebook or Google provider, the field
 * is prefilled with their display name.
 */
package app.lorronex.bethere.activities.onboarding

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R
import com.google.firebase.auth.FirebaseAuth

class NameActivity : AppCompatActivity() {

    // UI Components
    private lateinit var nameEditText: EditText
    private lateinit var nextButton: Button
    private lateinit var backButton: Button

    /**
     * Read from the intent in onCreate; when true, the back button is hidden so the user cannot
     * leave this screen with it.
     */
    var isOpeningFromFacebookOrGoogle = false
    private lateinit var accountType: AccountType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_name)

        // Check if the activity is opened from Facebook or Google

        isOpeningFromFacebookOrGoogle = intent.getBooleanExtra("isOpeningFromFacebookOrGoogle", false)
        // The extra must be present and equal an AccountType constant name: `!!` throws if it is
        // missing, and valueOf throws on an unknown name.
        accountType = AccountType.valueOf(intent.getStringExtra("accountType")!!)

        // Initialize our UI components
        backButton = findViewById(R.id.back_button_NameActivity)
        nameEditText = findViewById(R.id.name_editText_NameActivity)
        nextButton = findViewById(R.id.next_button_NameActivity)

        if (isOpeningFromFacebookOrGoogle) {
            backButton.visibility = View.GONE
        }

        // Set up back button to pop the current activity off the stack
        // (i.e., return to the previous one).
        backButton.setOnClickListener {
            finish()
        }

        // Set up the name EditText
        nameEditText.requestFocus()

        val textChangeListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { /* Not Used */
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { /* Not Used */
            }

            // Fires after every edit, including the setText prefill below, so the button state
            // always tracks the current text.
            override fun afterTextChanged(s: Editable?) {
                handleTextInputChange(s.toString())
            }
        }

        nameEditText.addTextChangedListener(textChangeListener)

        val nameFieldEditorActionHandler =
            TextView.OnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE
                    || event != null
                    && event.keyCode == KeyEvent.KEYCODE_ENTER
                    && event.action == KeyEvent.ACTION_DOWN
                ) {
                    handleNext(nameEditText.text.toString().trim())
                    true
                } else {
                    false
                }
            }

        nameEditText.setOnEditorActionListener(nameFieldEditorActionHandler)

        nextButton.setOnClickListener {
            handleNext(nameEditText.text.toString().trim())
        }
        // Starts disabled; a prefill below re-enables it through the text watcher when a display
        // name exists.
        disableNextButton()

        // If the user is signed in with Facebook, we can get their name from there and prefill it.
        val user = FirebaseAuth.getInstance().currentUser
        val facebookData =
            user?.providerData?.firstOrNull { it.providerId == "facebook.com" }

        // The firstOrNull filter already matched the provider id, so this is effectively a
        // non-null check; the name itself comes from the user's displayName, not the provider
        // entry.
        if (facebookData?.providerId == "facebook.com") {
            nameEditText.setText(user?.displayName)
            nextButton.isEnabled = !user?.displayName.isNullOrEmpty()
        }

        // If the user is signed in with Google, we can get their name from there and prefill it.
        val googleData =
            user?.providerData?.firstOrNull { it.providerId == "google.com" }

        // If both providers are linked, this block runs second, but it sets the same displayName.
        if (googleData?.providerId == "google.com") {
            nameEditText.setText(user?.displayName)
            nextButton.isEnabled = !user?.displayName.isNullOrEmpty()
        }

    }

    private fun handleNext(name: String) {
        if (name.isEmpty()) {
            Toast.makeText(
                this,
                "Name cannot be empty!",
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Person continues to BirthdayActivity, and Business skips ahead to ProfilePhotoActivity;
        // any other type leaves the user on this screen.
        when (accountType) {
            AccountType.Person -> {
                val intent =
                    Intent(this, BirthdayActivity::class.java).apply {
                        putExtra("accountType", accountType.name)
                        putExtra("name", name)
                    }
                startActivity(intent)
            }

            AccountType.Business -> {
                val intent =
                    Intent(this, ProfilePhotoActivity::class.java).apply {
                        putExtra("accountType", accountType.name)
                        putExtra("name", name)
                        // The qualifier reads the incoming activity intent, because the local
                        // `intent` being built shadows it; businessCode is forwarded as null if it
                        // was never supplied.
                        putExtra("businessCode", this@NameActivity.intent.getStringExtra("businessCode"))
                    }
                startActivity(intent)
            }

            else -> {}
        }
    }

    /**
     * Checks the untrimmed text, so whitespace-only input enables the button; handleNext then
     * trims it to empty and shows the toast.
     */
    private fun handleTextInputChange(input: String) {
        if (input.isNotEmpty()) {
            enableNextButton()
        } else {
            disableNextButton()
        }
    }

    private fun enableNextButton() {
        nextButton.isEnabled = true
        nextButton.alpha = 1.0f
    }

    private fun disableNextButton() {
        nextButton.isEnabled = false
        // Dims the button so the disabled state is visible.
        nextButton.alpha = 0.6f
    }
}
