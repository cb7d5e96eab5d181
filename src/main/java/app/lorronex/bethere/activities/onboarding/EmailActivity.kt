/*
 * Onboarding step that collects and confirms an email address, then passes everything gathered so
 * far to PasswordActivity. onCreate copies the earlier steps' data from the launching Intent into
 * fields, wires the text field and buttons, and hides the error. The TextWatcher filters typing
 * and toggles the Next button. Next, Done or Enter runs handleNext, which checks the text with
 * isEmail, asks for confirmation in a dialog and, on Yes, starts PasswordActivity with the same
 * extras plus the email. Person-only fields are read and forwarded only when accountType is
 * Person.
 */
package app.lorronex.bethere.activities.onboarding

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.R

class EmailActivity: AppCompatActivity() {
    private lateinit var emailEditText: EditText
    private lateinit var backButton: Button
    private lateinit var nextButton: Button
    private lateinit var errorImageView: ImageView
    private lateinit var errorTextView: TextView
    private lateinit var accountType: AccountType
    private lateinit var name: String
    private var profileImageUriString: String? = null
    private lateinit var username: String
    private var birthDay: Int = 0
    private var birthMonth: Int = 0
    private var birthYear: Int = 0
    private var genderType: GenderType? = null
    private var interestsList: ArrayList<String> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email)

        // accountType, name and username are required extras. The !! throws NullPointerException
        // if one is missing, and valueOf throws IllegalArgumentException if the string names no
        // AccountType constant.
        accountType = AccountType.valueOf(intent.getStringExtra("accountType")!!)
        name = intent.getStringExtra("name")!!
        profileImageUriString = intent.getStringExtra("profileImageUriString")
        username = intent.getStringExtra("username")!!
        if (accountType == AccountType.Person) {
            // Birth fields fall back to 1 when absent, but genderType and interests use !! and so
            // must be present for a Person account.
            birthDay = intent.getIntExtra("birthDay", 1)
            birthMonth = intent.getIntExtra("birthMonth", 1)
            birthYear = intent.getIntExtra("birthYear", 1)
            genderType = GenderType.valueOf(intent.getStringExtra("genderType")!!)
            interestsList = intent.getStringArrayListExtra("interests")!!
        }

        emailEditText = findViewById(R.id.email_editText_EmailActivity)
        backButton = findViewById(R.id.back_button_EmailActivity)
        nextButton = findViewById(R.id.next_button_EmailActivity)
        errorImageView = findViewById(R.id.error_imageView_EmailActivity)
        errorTextView = findViewById(R.id.error_textView_EmailActivity)

        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // count is the number of characters just inserted at start. A single typed space is
            // removed at once, and an edit that leaves more than 254 characters has its inserted
            // span deleted. A pasted string with spaces has count above 1, so it is kept here and
            // later fails isEmail.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val newLength = s?.length ?: 0

                // Reject typed spaces and input beyond the maximum email length
                if (count == 1 && s?.get(start) == ' ') {
                    emailEditText.text?.delete(start, start + count)
                } else if (newLength > 254 || "".isNotEmpty()) {
                    emailEditText.text?.delete(start, start + count)
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // This runs after every change, including the deletions above, so the Next button
                // follows whether any text remains.
                handleTextInputChange(s.toString())
            }
        })

        // Returning true consumes the Done action or Enter key-down. Other actions return false
        // and keep their default handling.
        emailEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                handleNext()
                true
            } else {
                false
            }
        }

        backButton.setOnClickListener {
            finish()
        }

        nextButton.setOnClickListener {
            handleNext()
        }

        hideError()
    }

    private fun showError() {
        errorImageView.visibility = View.VISIBLE
        errorTextView.visibility = View.VISIBLE
    }

    private fun hideError() {
        errorImageView.visibility = View.GONE
        errorTextView.visibility = View.GONE
    }

    fun isEmail(value: String): Boolean {
        return Regex("^[\\w._%+-]+@[\\w.-]+\\.[a-zA-Z]{2,}$").matches(value)
    }

    private fun handleNext() {
        val emailText = emailEditText.text.toString()
        if (!isEmail(emailText)) {
            showError()
            return
        }
        hideError()

        val title = getString(R.string.email_confirm)
        val message = getString(R.string.email_yourEmail) + " " + emailText

        // Only Yes moves on. No just closes the dialog, so the user stays here to edit.
        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.Yes)) { _, _ ->
                val intent = Intent(this, PasswordActivity::class.java)
                intent.putExtra("accountType", accountType.name)
                intent.putExtra("name", name)
                intent.putExtra("profileImageUriString", profileImageUriString)
                intent.putExtra("username", username)
                intent.putExtra("email", emailText)
                // businessCode is taken straight from the launching Intent rather than from a
                // field, so it is forwarded as null when absent.
                intent.putExtra("businessCode", this.intent.getStringExtra("businessCode"))
                if (accountType == AccountType.Person) {
                    intent.putExtra("birthDay", birthDay)
                    intent.putExtra("birthMonth", birthMonth)
                    intent.putExtra("birthYear", birthYear)
                    intent.putExtra("genderType", genderType?.name)
                    intent.putExtra("interests", interestsList)
                }
                startActivity(intent)
            }
            .setNegativeButton(getString(R.string.No), null)
            .create()

        // The buttons are styled in the show listener because getButton returns them only once the
        // dialog is shown.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
        }
        dialog.show()
    }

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

    /**
     * Alpha 0.6 dims the disabled button, and enableNextButton restores full opacity.
     */
    private fun disableNextButton() {
        nextButton.isEnabled = false
        nextButton.alpha = 0.6f
    }
}
