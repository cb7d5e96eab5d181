/*
 * This screen lets a user ask for a password-reset email by typing either an email address or a
 * username. A click runs handleResetPassword. Email input goes straight to resetPasswordWithEmail.
 * Username input is first looked up under "username-emails" in the Realtime Database to get the
 * stored email. Every branch ends in one of two places: a success dialog that closes the activity
 * when dismissed, or showError. Both of these clear the field, re-enable the button and set
 * isLoading back to false.
 */
package app.lorronex.bethere.activities.login

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import app.lorronex.bethere.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Locale

class ForgotPasswordActivity : AppCompatActivity() {
    private lateinit var resetPasswordProgressBar: ProgressBar
    private lateinit var backButton: Button
    private lateinit var resetPasswordButton: Button
    private lateinit var usernameEditText: EditText

    /**
     * The setter keeps the reset button and progress bar mutually exclusive. It touches lateinit
     * views, so it must not be assigned before onCreate has found them.
     */
    private var isLoading = false
        set(value) {
            field = value
            if (value) {
                resetPasswordButton.visibility = Button.GONE
                resetPasswordProgressBar.visibility = ProgressBar.VISIBLE
            } else {
                resetPasswordButton.visibility = Button.VISIBLE
                resetPasswordProgressBar.visibility = ProgressBar.GONE
            }
        }

    private lateinit var invalidUsernameError: String
    private lateinit var checkEmailTitle: String
    private lateinit var checkEmailMessage: String
    private lateinit var ok: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        backButton = findViewById(R.id.back_button_ForgotPasswordActivity)
        usernameEditText = findViewById(R.id.username_editText_ForgotPasswordActivity)
        resetPasswordButton = findViewById(R.id.resetPassword_button_ForgotPasswordActivity)
        resetPasswordProgressBar = findViewById(R.id.resetPasswordProgressBar_ForgotPasswordActivity)

        resetPasswordButton.setOnClickListener {
            handleResetPassword()
        }

        backButton.setOnClickListener { finish() } // Go back to the previous activity

        // The strings must be loaded before showError reads them, or the lateinit access throws.
        // Clicks arrive only after onCreate returns, so this order is enough.
        setupStrings()
    }

    private fun setupStrings() {
        invalidUsernameError = getString(R.string.invalid_username)
        checkEmailTitle = getString(R.string.check_email_alert_title)
        checkEmailMessage = getString(R.string.check_email_alert_message)
        ok = getString(R.string.ok)
    }

    private fun handleResetPassword() {
        isLoading = true

        val inputText = usernameEditText.text.toString()
        // Disabling the button blocks a second tap from starting a parallel request. Both the
        // success path and showError re-enable it.
        resetPasswordButton.isEnabled = false

        if (isEmail(inputText)) {
            resetPasswordWithEmail(inputText)
        } else if (isValidUsername(inputText)) {
            // The completion receives null when no email is stored under that key or the read is
            // cancelled.
            fetchEmailWithUsername(inputText) { fetchedEmail ->
                if (fetchedEmail != null) {
                    resetPasswordWithEmail(fetchedEmail)
                } else {
                    showError(invalidUsernameError)
                }
            }
        } else {
            showError(invalidUsernameError)
        }
    }

    private fun isEmail(input: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(input).matches()
    }

    private fun isValidUsername(username: String): Boolean {
        // Only ASCII letters, digits and underscore are accepted. The set is rebuilt on every
        // call.
        val allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_".toSet()
        return username.all { allowedChars.contains(it) }
    }

    private fun resetPasswordWithEmail(email: String) {
        val auth = FirebaseAuth.getInstance()
        // This sets the language of the reset email to the device's language code, for example
        // "de".
        auth.setLanguageCode(Locale.getDefault().language)
        auth.sendPasswordResetEmail(email).addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                // Every failure, including an unknown address, shows the same invalid-username
                // message.
                showError(invalidUsernameError)
            } else {
                val alert = AlertDialog.Builder(this)
                    .setTitle(checkEmailTitle)
                    .setMessage(checkEmailMessage)
                    .setPositiveButton(android.R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                        // The activity closes only after the user taps OK, not when the dialog
                        // first appears.
                        finish()  // Close the ForgotPasswordActivity after the alert is dismissed
                    }.create()

                alert.setOnShowListener {
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
                }

                alert.show()

                // These resets run right after show(), while the dialog is still on screen.
                usernameEditText.text.clear()
                resetPasswordButton.isEnabled = true
                isLoading = false
                hideKeyboardFrom(this, usernameEditText)
            }
        }
    }

    private fun fetchEmailWithUsername(username: String, completion: (String?) -> Unit) {
        // The key is the input exactly as typed, so the lookup is case-sensitive.
        val ref = FirebaseDatabase.getInstance().reference.child("username-emails").child(username)

        // The data is read once; the listener is not kept for later changes.
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val fetchedEmail = snapshot.getValue(String::class.java)
                completion(fetchedEmail)
            }

            override fun onCancelled(error: DatabaseError) {
                println("Failed to fetch user for posts: ${error.toException()}")
                // A cancelled read is reported to the user like a missing username.
                completion(null)
            }
        })
    }

    /**
     * The form is reset before the alert appears, so the user can correct the input and retry at
     * once.
     */
    private fun showError(message: String) {
        usernameEditText.text.clear()
        resetPasswordButton.isEnabled = true
        isLoading = false
        val alert = AlertDialog.Builder(this)
            .setTitle(message)
            .setPositiveButton(ok, null)
            .create()

        alert.setOnShowListener {
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
        }

        alert.show()
    }

    /**
     * The view's window token identifies which window's keyboard to close; flag 0 requests no
     * special behaviour.
     */
    fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
