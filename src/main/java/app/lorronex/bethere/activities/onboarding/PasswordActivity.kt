/*
 * Final onboarding step: it checks that the two password entries match, creates a Firebase Auth
 * account with the email passed in from earlier screens, optionally uploads a profile image to
 * Storage, then writes the user records to Realtime Database and sends a verification email.
 * Control runs as a chain of async callbacks, createUserInFirebase to uploadImageToFirebaseStorage
 * to saveUserToFirebaseDatabase, and each step starts only from the previous step's success
 * callback. currentUserID is set in the auth callback and read by both later steps. On most
 * failures the user is signed out and the progress dialog is dismissed.
 */
package app.lorronex.bethere.activities.onboarding

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage

import java.util.Locale

class PasswordActivity : AppCompatActivity() {

    private lateinit var passwordEditText: EditText
    private lateinit var confirmPasswordEditText: EditText
    private lateinit var backButton: Button
    private lateinit var createAccountButton: Button
    private lateinit var termsTextView: TextView
    private lateinit var errorTextView: TextView
    private lateinit var errorImageView: ImageView

    /**
     * Assigned only in the auth success callback; reading it earlier throws because it is
     * lateinit.
     */
    private lateinit var currentUserID: String

    private lateinit var accountType: AccountType
    private lateinit var name: String
    private lateinit var username: String
    private lateinit var email: String
    /**
     * Null means no image was chosen, and the upload step is then skipped entirely.
     */
    private var profileImageUriString: String? = null

    // Only used when creating a Person account
    private var birthDay = 0
    private var birthMonth = 0
    private var birthYear = 0
    /**
     * Stays null for non-Person accounts; it is only read under the same Person check when
     * building the user record.
     */
    private var genderType: GenderType? = null
    private var interestsList: ArrayList<String> = arrayListOf()

    companion object {
        // Counts retries after the first attempt, so an image upload is tried at most four times.
        const val MAX_RETRIES = 3
        const val BACKOFF_TIME = 2000L // Backoff step in milliseconds, multiplied by the retry count
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)

        // Get values from the previous activities
        // These could be nullable so !! is used to assert that they are not null
        accountType = AccountType.valueOf(intent.getStringExtra("accountType")!!)
        name = intent.getStringExtra("name")!!
        profileImageUriString = intent.getStringExtra("profileImageUriString")
        username = intent.getStringExtra("username")!!
        email = intent.getStringExtra("email")!!

        if (accountType == AccountType.Person) {
            // A missing extra silently becomes 1 rather than failing, unlike the !! string extras.
            birthDay = intent.getIntExtra("birthDay", 1)
            birthMonth = intent.getIntExtra("birthMonth", 1)
            birthYear = intent.getIntExtra("birthYear", 1)
            // Throws if the extra is missing (!!) or is not the name of a GenderType constant
            // (valueOf).
            genderType = GenderType.valueOf(intent.getStringExtra("genderType")!!)
            interestsList = intent.getStringArrayListExtra("interests")!!
        }

        // Connect views
        passwordEditText = findViewById(R.id.password_editText_PasswordActivity)
        confirmPasswordEditText = findViewById(R.id.confirmPassword_editText_PasswordActivity)
        backButton = findViewById(R.id.back_button_PasswordActivity)
        createAccountButton = findViewById(R.id.createAccount_button_PasswordActivity)
        termsTextView = findViewById(R.id.terms_textView_PasswordActivity)
        errorTextView = findViewById(R.id.error_textView_PasswordActivity)
        errorImageView = findViewById(R.id.error_imageView_PasswordActivity)

        // Set call-to-actions
        createAccountButton.setOnClickListener {
            createUserInFirebase()
        }
        backButton.setOnClickListener {
            finish()
        }

        // Error views start hidden and are shown only after a password mismatch.
        hideError()
        setupTerms()
    }

    /**
     * Builds one sentence from four string resources and turns the terms and privacy substrings
     * inside it into links.
     */
    private fun setupTerms() {
        val textView = findViewById<TextView>(R.id.terms_textView_PasswordActivity)
        val termsText = getString(R.string.terms_conditions)
        val privacyPolicyText = getString(R.string.privacy_policy)
        val fullText = getString(R.string.by_signing_up) + " " + termsText + " " + getString(R.string.and_that_you_have) + " " + privacyPolicyText

        val spannableString = SpannableString(fullText)

        // indexOf finds the first occurrence, so if the terms text also appeared inside the
        // leading resource text, the span would be attached there instead.
        val termsStart = fullText.indexOf(termsText)
        val termsEnd = termsStart + termsText.length
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openWebPage("https://app.example/terms-and-conditions")
            }
        }, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val privacyPolicyStart = fullText.indexOf(privacyPolicyText)
        val privacyPolicyEnd = privacyPolicyStart + privacyPolicyText.length
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                openWebPage("https://app.example/privacy-policy")
            }
        }, privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        textView.text = spannableString
        // Without LinkMovementMethod the ClickableSpans render but never receive taps.
        textView.movementMethod = LinkMovementMethod.getInstance() // Make the text clickable
    }

    /**
     * Links open inside the app's WebViewActivity, which reads the address from the "URL" extra,
     * not in an external browser.
     */
    private fun openWebPage(url: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("URL", url)
        startActivity(intent)
    }

    private fun showError() {
        errorImageView.visibility = View.VISIBLE
        errorTextView.visibility = View.VISIBLE
    }

    private fun hideError() {
        errorImageView.visibility = View.GONE
        errorTextView.visibility = View.GONE
    }

    /**
     * Validates the passwords, shows the progress dialog and starts account creation; the dialog
     * is handed down the callback chain so the last step can dismiss it.
     */
    private fun createUserInFirebase() {
        // Disabled to block a second submit while the account is being created. It is re-enabled
        // when the two passwords differ or when account creation fails.
        createAccountButton.isEnabled = false
        val auth = FirebaseAuth.getInstance()

        val password = passwordEditText.text.toString()
        val confirmedPassword = confirmPasswordEditText.text.toString()
        // Exact string comparison only; two empty fields are equal and pass this check.
        if (password != confirmedPassword) {
            showError()
            createAccountButton.isEnabled = true
            return
        } else {
            hideError()
        }

        val progressDialog = ProgressDialog(this)
        progressDialog.setTitle(getString(R.string.progress_dialog_signup_title))
        progressDialog.setMessage(getString(R.string.progress_dialog_signup_message))
        // Taps outside the dialog do not close it, which keeps the user on this screen while the
        // chain runs.
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()

        // One-step user creation
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                // On failure the failure listener below shows the error, signs out and dismisses
                // the dialog. This listener only stops.
                if (!task.isSuccessful) return@addOnCompleteListener

                // If the result or user were null, the safe-call chain yields null and toString()
                // turns it into the text "null", which the later steps would then use as the ID.
                currentUserID = task.result?.user?.uid.toString()
                uploadImageToFirebaseStorage(progressDialog)
            }
            .addOnFailureListener { exception ->
                Log.d("PasswordActivity", "Failed to create user: ${exception.message}")
                val errorMessage = getString(R.string.toast_signup_error)
                Toast.makeText(this, "$errorMessage: ${exception.message}", Toast.LENGTH_SHORT).show()
                auth.signOut()
                progressDialog.dismiss()
                createAccountButton.isEnabled = true
            }
    }

    /**
     * Called first with retryCount 0; each retry calls itself again with the count raised by one.
     */
    private fun uploadImageToFirebaseStorage(progressDialog: ProgressDialog, retryCount: Int = 0) {
        if (profileImageUriString == null) {
            // No image selected, proceed to save user data without the profile image URL
            saveUserToFirebaseDatabase(null, progressDialog)
            return
        }

        val profileImageUri = Uri.parse(profileImageUriString)
        // The Storage object is named after the user ID, so each account has exactly one profile
        // image path.
        val filename = currentUserID
        val ref = FirebaseStorage.getInstance().getReference("/profile_images/$filename")

        // putFile reads the local URI passed in from the earlier onboarding screen.
        val uploadTask = ref.putFile(profileImageUri)
        uploadTask.addOnSuccessListener {
            ref.downloadUrl.addOnSuccessListener { uri ->
                val imageURL = uri.toString()
                // Proceed to save user data with the profile image URL
                saveUserToFirebaseDatabase(imageURL, progressDialog)
            }.addOnFailureListener { exception ->
                val errorMessage = getString(R.string.toast_signup_error)
                // A failure to fetch the download URL after a successful upload is not retried.
                Toast.makeText(this, "$errorMessage: ${exception.message}", Toast.LENGTH_SHORT).show()
                FirebaseAuth.getInstance().signOut()
                progressDialog.dismiss()
            }
        }.addOnFailureListener { exception ->
            if (retryCount < MAX_RETRIES) {
                // Wait and retry
                Handler(Looper.getMainLooper()).postDelayed({
                    // Delay is BACKOFF_TIME times the failed attempt's count: after attempt 0 the
                    // retry starts at once, then waits 2000 ms, then 4000 ms; when attempt 3 fails
                    // the else branch below gives up.
                    uploadImageToFirebaseStorage(progressDialog, retryCount + 1)
                }, BACKOFF_TIME * retryCount)
            } else {
                // Max retries reached, handle failure
                val errorMessage = getString(R.string.toast_signup_error)
                // Signing out after retries are exhausted leaves no session for the account that
                // was already created.
                Toast.makeText(this, "$errorMessage: ${exception.message}", Toast.LENGTH_SHORT).show()
                FirebaseAuth.getInstance().signOut()
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Fetches this device's FCM token first, then builds the user record and writes it in two
     * ordered database updates, finishing with the verification email and a dialog.
     */
    fun saveUserToFirebaseDatabase(profileImageUrl: String?, progressDialog: ProgressDialog) {
        // Captured before the token request, so the stored time marks when saving began.
        val currentTime = System.currentTimeMillis()
        val fcmTokens: MutableMap<String, Any> = mutableMapOf()
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.d("PasswordActivity", "Fetching FCM registration token failed", task.exception)
                    val errorMessage = getString(R.string.toast_signup_error)
                    Toast.makeText(this, "$errorMessage: ${task.exception?.message}", Toast.LENGTH_SHORT).show()
                    FirebaseAuth.getInstance().signOut()
                    progressDialog.dismiss()
                    return@addOnCompleteListener
                }
                val token = task.result
                // Token string is the key and the millisecond time its value, e.g. a single entry
                // token to 1700000000000.
                fcmTokens[token] = currentTime

                val userMap = HashMap<String, Any?>()
                userMap["uid"] = currentUserID
                userMap["username"] = username
                userMap["name"] = name
                userMap["email"] = email
                // The profileImageURL key is omitted entirely when no image was uploaded.
                profileImageUrl?.let {
                    userMap["profileImageURL"] = it
                }
                userMap["accountType"] = accountType.toString()
                userMap["fcmTokens"] = fcmTokens
                userMap["operatingSystem"] = "android"

                if (accountType == AccountType.Person) {
                    userMap["birthDay"] = birthDay
                    userMap["birthMonth"] = birthMonth
                    userMap["birthYear"] = birthYear
                    // The list becomes a map keyed by string indices, e.g. ["music", "art"]
                    // becomes {"0": "music", "1": "art"}.
                    userMap["interests"] = interestsList.withIndex().associate { it.index.toString() to it.value }
                    userMap["genderType"] = genderType.toString()
                }

                val userData = HashMap<String, Any>()
                // Maps username to email under username-emails. The users write below starts only
                // after this write has succeeded. If it fails, the failure handling below runs.
                userData[username] = email
                val databaseRef = FirebaseDatabase.getInstance().reference
                val usernameTask = databaseRef.child("username-emails").updateChildren(userData)

                val finalData = HashMap<String, Any>()
                // updateChildren on "users" with the ID as key replaces that user's whole node
                // with userMap.
                finalData[currentUserID] = userMap

                val auth = FirebaseAuth.getInstance()

                val usersRef = FirebaseDatabase.getInstance().reference.child("users")
                // onSuccessTask starts the users write only if the username write succeeded;
                // otherwise the chained task fails with that first exception, and the failure
                // listener below handles it.
                usernameTask.onSuccessTask { usersRef.updateChildren(finalData) }
                    .addOnSuccessListener {
                        // The business code is an optional extra; its "taken" write is started but
                        // not awaited, and its result is not checked.
                        intent.getStringExtra("businessCode")?.let { databaseRef.child("business-codes").child(it).setValue("taken") }
                        val currentLocale = Locale.getDefault().language
                        // Makes Firebase send the verification email in the device's language,
                        // e.g. "en".
                        auth.setLanguageCode(currentLocale)

                        // The safe calls mean nothing further runs in this block when there is no
                        // signed-in user.
                        auth.currentUser?.sendEmailVerification()
                            ?.addOnSuccessListener {
                                progressDialog.dismiss()

                                val alertDialog = AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.password_verifyEmail_title))
                                    .setMessage(getString(R.string.password_verifyEmail_message))
                                    .setPositiveButton(getString(R.string.password_verifyEmail_gotIt)) { _, _ ->
                                        val mainIntent = Intent(this, MainActivity::class.java)
                                        // Clearing the task removes the onboarding screens, so
                                        // Back from MainActivity cannot return here.
                                        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        startActivity(mainIntent)
                                        finish()
                                    }
                                    .setCancelable(false)
                                    .create()

                                // Buttons are restyled in the show listener, at the point the
                                // dialog has created them.
                                alertDialog.setOnShowListener {
                                    val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    positiveButton.setTextColor(Color.DKGRAY)
                                    positiveButton.isAllCaps = false
                                    val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    negativeButton.setTextColor(Color.DKGRAY)
                                    negativeButton.isAllCaps = false
                                }

                                alertDialog.show()
                            }
                            ?.addOnFailureListener {
                                // A failed verification email only dismisses the progress dialog;
                                // the user stays signed in and no dialog or navigation follows.
                                progressDialog.dismiss()
                            }
                    }
                    .addOnFailureListener { exception ->
                        val errorMessage = getString(R.string.toast_signup_error)
                        Toast.makeText(this, "$errorMessage: ${exception.message}", Toast.LENGTH_SHORT).show()
                        // Signs out even when only the users write failed after the username
                        // mapping was already stored.
                        auth.signOut()
                        progressDialog.dismiss()
                    }
            }
    }
}
