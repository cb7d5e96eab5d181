/*
 * Collects a username during onboarding and checks it against the username-emails node of the
 * Firebase Realtime Database as the user types. For users signed in through email, it then hands
 * all collected signup data on to EmailActivity. For users already signed in through Facebook or
 * Google, it creates the account directly. Typing goes through a TextWatcher that strips invalid
 * characters, waits one second after the last edit, and enables Next only when a lookup reports
 * the name free and the name has no reserved word. For direct signups, Next uploads the profile
 * image with retries, fetches the messaging token, writes the username mapping and then the user
 * record, and opens MainActivity in a fresh task.
 */
package app.lorronex.bethere.activities.onboarding

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.lorronex.bethere.AccountType
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * The screen's state comes from the launching intent in onCreate, except username and the
 * social-signup fields. Those are filled later by the lookup callback and by the current Firebase
 * user.
 */
class UsernameActivity: AppCompatActivity() {
    private lateinit var usernameEditText: EditText
    private lateinit var name: String
    private lateinit var backButton: Button
    private lateinit var nextButton: Button
    private lateinit var usernameLinearLayout: LinearLayout
    private lateinit var greenCheck: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    private lateinit var errorImageView: ImageView
    private lateinit var termsTextView: TextView

    /**
     * Set only when a lookup accepts a name, so while Next is enabled it holds the lowercased name
     * that was checked. Every edit disables Next before a new check runs.
     */
    var username: String = ""
    private val usernameActivityTag = "usernameActivityTag"
    /**
     * Holds the signed-in user's email for both Facebook and Google signups. If the provider gave
     * no email, it stays null and saving shows an error instead of writing.
     */
    private var facebookEmail: String? = null
    private lateinit var accountType: AccountType
    private var genderType: GenderType? = null
    private var birthDay = 0
    private var birthMonth = 0
    private var birthYear = 0
    private var interestsList: ArrayList<String> = ArrayList()
    /**
     * True for a Facebook or a Google sign-in alike. It decides whether Next creates the account
     * here or moves on to EmailActivity.
     */
    private var isFacebookSignup = false
    /**
     * Only set on the social-signup path. It is used both as the Storage file name and as the key
     * under users.
     */
    private var currentUserID: String? = null
    private var profileImageUriString: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_username)
        // The accountType and name extras are required; a missing one throws here. For Person
        // accounts, the genderType and interests extras are required as well.
        accountType = AccountType.valueOf(intent.getStringExtra("accountType")!!)
        name = intent.getStringExtra("name")!!
        profileImageUriString = intent.getStringExtra("profileImageUriString")
        if (accountType == AccountType.Person) {
            // Birth fields fall back to 1 when the extra is absent.
            birthDay = intent.getIntExtra("birthDay", 1)
            birthMonth = intent.getIntExtra("birthMonth", 1)
            birthYear = intent.getIntExtra("birthYear", 1)
            genderType = GenderType.valueOf(intent.getStringExtra("genderType")!!)
            interestsList = intent.getStringArrayListExtra("interests")!!
        }
        backButton = findViewById(R.id.back_button_UsernameActivity)
        nextButton = findViewById(R.id.next_button_UsernameActivity)
        usernameEditText = findViewById(R.id.username_editText_UsernameActivity)
        greenCheck = findViewById(R.id.greenCheck_imageView_UsernameActivity)
        progressBar = findViewById(R.id.lookingUpUsername_progressBar_UsernameActivity)
        usernameLinearLayout = findViewById(R.id.username_linearLayout_UsernameActivity)
        errorTextView = findViewById(R.id.error_textView_UsernameActivity)
        errorImageView = findViewById(R.id.error_imageView_UsernameActivity)
        termsTextView = findViewById(R.id.terms_textView_UsernameActivity)

        backButton.setOnClickListener { finish() }
        nextButton.setOnClickListener { handleNext() }
        // The error, the check mark and the spinner start hidden, and Next starts disabled. This
        // way nothing can be submitted until the first successful lookup.
        hideError()
        hideGreenCheck()
        disableNextButton()
        setUpUsernameListener()
        hideLookingUpUsernameProgressBar()
        // The Done action or an Enter key-down counts as a submit, but it only proceeds when a
        // lookup has already enabled Next. Returning handled consumes the key event either way.
        usernameEditText.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            val handled = actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (handled && nextButton.isEnabled) {
                handleNext()
            }
            handled
        }
        hideError()

        val currentUser = FirebaseAuth.getInstance().currentUser
        // Each lookup yields the provider id string or null. Only non-null matters, so either
        // provider turns this into a direct signup.
        val isFacebookAuthUser = currentUser?.providerData?.find { it.providerId == FacebookAuthProvider.PROVIDER_ID }?.providerId
        val isGoogleUser = currentUser?.providerData?.find { it.providerId == GoogleAuthProvider.PROVIDER_ID }?.providerId

        if (isFacebookAuthUser != null || isGoogleUser != null) {
            currentUserID = currentUser!!.uid
            isFacebookSignup = true
            facebookEmail = currentUser.email
            nextButton.setText(R.string.create_account)
            // Terms are shown only for direct signups, because that is the only path where Next
            // creates the account on this screen.
            setupTerms()
        } else {
            termsTextView.visibility = View.GONE
        }
    }

    /**
     * Builds one sentence from four string resources and makes the terms and privacy phrases
     * tappable. Each phrase is found by its first occurrence in the joined text.
     */
    private fun setupTerms() {
        val termsTextView = findViewById<TextView>(R.id.terms_textView_UsernameActivity)
        val termsText = getString(R.string.terms_conditions)
        val privacyText = getString(R.string.privacy_policy)
        val byCreatingAccountText = getString(R.string.by_signing_up)
        val andThatYouHaveText = getString(R.string.and_that_you_have)
        val fullText = "$byCreatingAccountText $termsText $andThatYouHaveText $privacyText"
        val spannableString = SpannableString(fullText)
        val termsClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openWebPage("https://exampleco.example/terms-and-conditions")
            }
        }
        val privacyClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                openWebPage("https://exampleco.example/privacy-policy")
            }
        }
        // The end index is the start plus the length. For example, a phrase starting at 20 with 8
        // characters spans 20 to 28, end exclusive.
        val termsStartIndex = fullText.indexOf(termsText)
        val termsEndIndex = termsStartIndex + termsText.length
        val privacyStartIndex = fullText.indexOf(privacyText)
        val privacyEndIndex = privacyStartIndex + privacyText.length
        spannableString.setSpan(termsClickableSpan, termsStartIndex, termsEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(privacyClickableSpan, privacyStartIndex, privacyEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        termsTextView.text = spannableString
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpans.
        termsTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Pages open inside the app's WebViewActivity, which gets the address under the "URL" extra.
     */
    private fun openWebPage(url: String) {
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("URL", url)
        startActivity(intent)
    }

    /**
     * Shows the taken name in quotes between the two message parts and switches the field to the
     * invalid background. hideError restores it on the next edit.
     */
    fun showUsernameUnavailable(username: String) {
        val usernameBackground = getDrawable(R.drawable.rounded_gray2d_input_invalid)
        val part1 = getString(R.string.toast_username_not_available_part_one)
        val part2 = getString(R.string.toast_username_not_available_part_two)
        errorTextView.text = "$part1 \"$username\" $part2"
        errorImageView.visibility = View.VISIBLE
        errorTextView.visibility = View.VISIBLE
        usernameLinearLayout.background = usernameBackground
    }

    private fun hideError() {
        errorImageView.visibility = View.GONE
        errorTextView.visibility = View.GONE
        val usernameBackground = getDrawable(R.drawable.rounded_gray2d_input_valid)
        usernameLinearLayout.background = usernameBackground
    }

    /**
     * Direct signups show a progress dialog that an outside touch cannot close, then start the
     * upload chain. Every end of that chain dismisses the dialog. Other signups forward every
     * collected value to EmailActivity.
     */
    private fun handleNext() {
        if (isFacebookSignup) {
            val progressDialog = ProgressDialog(this)
            val title = getString(R.string.progress_dialog_signup_title)
            val message = getString(R.string.progress_dialog_signup_message)
            progressDialog.setTitle(title)
            progressDialog.setMessage(message)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.show()
            uploadImageToFirebaseStorage(progressDialog)
        } else {
            val intent = Intent(this, EmailActivity::class.java)
            intent.putExtra("accountType", accountType.name)
            intent.putExtra("name", name)
            intent.putExtra("profileImageUriString", profileImageUriString)
            intent.putExtra("username", username)
            // The businessCode extra is passed through unchanged, null included, so later screens
            // can mark it taken.
            intent.putExtra("businessCode", this.intent.getStringExtra("businessCode"))
            if (accountType == AccountType.Person) {
                intent.putExtra("birthDay", birthDay)
                intent.putExtra("birthMonth", birthMonth)
                intent.putExtra("birthYear", birthYear)
                intent.putExtra("genderType", genderType?.name)
                intent.putStringArrayListExtra("interests", ArrayList(interestsList))
            }
            startActivity(intent)
        }
    }

    companion object {
        /**
         * These bound the upload retries. The delay before each retry is BACKOFF_TIME times the
         * failed attempt's retryCount.
         */
        const val MAX_RETRIES = 3
        const val BACKOFF_TIME = 2000L
    }

    /**
     * With no image, it goes straight to saving with a null URL. Otherwise it uploads under
     * profile_images named by the user id, gets the download URL and saves with it.
     */
    private fun uploadImageToFirebaseStorage(progressDialog: ProgressDialog, retryCount: Int = 0) {
        if (profileImageUriString == null) {
            saveUserToFirebaseDatabase(null, progressDialog)
        } else {
            val profileImageUri = Uri.parse(profileImageUriString)
            val filename = currentUserID
            val storageRef = FirebaseStorage.getInstance().getReference("/profile_images/$filename")

            // Both file: URIs and URIs without a scheme are treated as local paths and streamed.
            // Any other scheme, such as content:, is handed to putFile.
            val uploadTask = if (profileImageUri.scheme == "file") {
                val file = File(profileImageUri.path!!)
                val stream = FileInputStream(file)
                storageRef.putStream(stream)
            } else if (profileImageUri.scheme == null) {
                val file = File(profileImageUri.path!!)
                val stream = FileInputStream(file)
                storageRef.putStream(stream)
            } else {
                storageRef.putFile(profileImageUri)
            }

            uploadTask.addOnSuccessListener {
                storageRef.downloadUrl.addOnSuccessListener { uri ->
                    val downloadUrl = uri.toString()
                    saveUserToFirebaseDatabase(downloadUrl, progressDialog)
                }.addOnFailureListener { ex ->
                    val errorMessage = getString(R.string.toast_signup_error)
                    Toast.makeText(this, "$errorMessage: ${ex.message}", Toast.LENGTH_SHORT).show()
                    // A failed URL fetch is not retried. The user is signed out so the
                    // half-finished signup does not stay authenticated.
                    FirebaseAuth.getInstance().signOut()
                    progressDialog.dismiss()
                }
            }.addOnFailureListener { ex ->
                if (retryCount < MAX_RETRIES) {
                    // The retry is posted to the main looper, so it runs on the UI thread like the
                    // first attempt.
                    Handler(Looper.getMainLooper()).postDelayed({
                        uploadImageToFirebaseStorage(progressDialog, retryCount + 1)
                    }, BACKOFF_TIME * retryCount)
                } else {
                    val errorMessage = getString(R.string.toast_signup_error)
                    Toast.makeText(this, "$errorMessage: ${ex.message}", Toast.LENGTH_SHORT).show()
                    val firebaseAuth = FirebaseAuth.getInstance()
                    firebaseAuth.signOut()
                    progressDialog.dismiss()
                }
            }
        }
    }

    fun saveUserToFirebaseDatabase(profileImageUrl: String?, progressDialog: ProgressDialog) {
        // If either value is null, nothing is written and an error is shown.
        if (currentUserID != null && facebookEmail != null) {
            // The timestamp is taken before the token request, so it records when saving started
            // rather than when the token arrived.
            val currentTime = System.currentTimeMillis()
            val fcmTokensDictionary = mutableMapOf<String, Long>()

            // Get the FCM token
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // A token failure stops before any database write and, unlike the write
                    // failures, does not sign the user out.
                    Log.d("PasswordActivity", "Fetching FCM registration token failed", task.exception)
                    val errorMessage = getString(R.string.toast_signup_error)
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
                    progressDialog.dismiss()
                    return@addOnCompleteListener
                }

                // Add the token to the fcmTokensDictionary along with the current time
                val token = task.result
                // fcmTokens is stored as a map from token to time, so this device adds one entry
                // keyed by its own token.
                fcmTokensDictionary[token] = currentTime

                val userValues = HashMap<String, Any>()
                userValues["uid"] = currentUserID!!
                userValues["username"] = username
                userValues["name"] = name
                userValues["email"] = facebookEmail!!
                // profileImageURL is left out completely when there was no image, rather than
                // being written as null.
                profileImageUrl?.let {
                    userValues["profileImageURL"] = it
                }
                userValues["accountType"] = accountType.toString()
                userValues["fcmTokens"] = fcmTokensDictionary

                if (accountType == AccountType.Person) {
                    val interestsMap = mutableMapOf<String, String>()
                    // Firebase stores the list as a map keyed by index strings. For example,
                    // ["music","art"] becomes {"0":"music","1":"art"}.
                    interestsList.forEachIndexed { index, interest -> interestsMap[index.toString()] = interest }

                    userValues["birthDay"] = birthDay
                    userValues["birthMonth"] = birthMonth
                    userValues["birthYear"] = birthYear
                    userValues["genderType"] = genderType.toString()
                    userValues["interests"] = interestsMap
                }
                // The record is finished with the platform marker, and then two writes follow.
                userValues["operatingSystem"] = "android"

                val usernameMap = HashMap<String, Any>()

                // Map the username to its email
                usernameMap.put(username, facebookEmail!!)

                // The users update below starts only after this write has succeeded. If it fails,
                // the failure handling below runs.
                val usernameTask = FirebaseDatabase.getInstance().reference.child("username-emails").updateChildren(usernameMap)

                val userSettingsRef = FirebaseDatabase.getInstance().reference.child("users")
                val userUpdate = HashMap<String, Any>()
                // The record is nested under the user id so that updateChildren on users touches
                // only this user's child.
                userUpdate[currentUserID!!] = userValues

                val firebaseAuth = FirebaseAuth.getInstance()
                // onSuccessTask chains the users write after the username write, so one success
                // and one failure listener cover both.
                usernameTask.onSuccessTask { userSettingsRef.updateChildren(userUpdate) }.addOnSuccessListener {
                    // Marking the business code taken is fired without waiting for it. Navigation
                    // goes on whether or not that write succeeds.
                    intent.getStringExtra("businessCode")?.let { FirebaseDatabase.getInstance().reference.child("business-codes").child(it).setValue("taken") }
                    progressDialog.dismiss()
                    val i = Intent(this, MainActivity::class.java)
                    // CLEAR_TASK with NEW_TASK removes the onboarding screens from the back stack,
                    // so Back from MainActivity cannot return here.
                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(i)
                    finish()
                }.addOnFailureListener { ex ->
                    val errorMessage = getString(R.string.toast_signup_error)
                    Toast.makeText(this, "$errorMessage: ${ex.message}", Toast.LENGTH_SHORT).show()
                    firebaseAuth.signOut()
                    progressDialog.dismiss()
                }
            }
        } else {
            val errorMessage = getString(R.string.toast_signup_error)
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            progressDialog.dismiss()
        }
    }

    /**
     * Wires the field to sanitizing in onTextChanged and to a one-second debounced lookup in
     * afterTextChanged. They share one timer, which is replaced on each qualifying edit.
     */
    private fun setUpUsernameListener() {
        usernameEditText.addTextChangedListener(object : TextWatcher {
            // A cancelled java.util.Timer cannot take new tasks, which is why afterTextChanged
            // makes a new one after each cancel.
            private var timer = Timer()
            private val DELAY = 1000L

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.d("UsernameActivity", "ontextchanged")
                // Any edit clears the previous result and disables Next, so an old acceptance
                // never stays visible for changed text.
                hideError()
                hideGreenCheck()
                disableNextButton()
                if (s != null) {
                    val oldString = s.toString()
                    // Keeps only letters, digits and underscores, up to 30 characters. For
                    // example, "jo hn!" becomes "john".
                    val removed = oldString.filterNot { it.isLetterOrDigit() || it == '_' }
                    if (removed.isNotEmpty() || oldString.length > 30) {
                        val newString = oldString.filter { it.isLetterOrDigit() || it == '_' }.take(30)
                        // The listener is detached while the cleaned text is set so that setText
                        // does not call this watcher again. Then the cursor is moved to the end.
                        usernameEditText.removeTextChangedListener(this)
                        usernameEditText.setText(newString)
                        usernameEditText.setSelection(newString.length)
                        usernameEditText.addTextChangedListener(this)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // It reads the field rather than s, so it always sees the cleaned text. Lookups
                // use the lowercased form.
                val usernameFromEditText = usernameEditText.text.toString().lowercase(Locale.getDefault())
                // Names shorter than 3 characters are never looked up. They cancel any pending
                // lookup and hide the spinner, so Next stays disabled.
                if (usernameFromEditText.length >= 3) {
                    showLookingUpUsernameProgressBar()
                    timer.cancel()
                    timer = Timer()
                    // The task runs on the Timer's own thread, so it switches to the UI thread
                    // before touching views or starting the lookup.
                    timer.schedule(object : TimerTask() {
                        override fun run() {
                            runOnUiThread {
                                checkIfUsernameAlreadyExists(usernameFromEditText) { usernameExists ->
                                    if (usernameEditText.text.toString().lowercase(Locale.getDefault()) != usernameFromEditText) {
                                        return@checkIfUsernameAlreadyExists
                                    }
                                    hideLookingUpUsernameProgressBar()
                                    if (usernameExists) {
                                        showUsernameUnavailable(usernameFromEditText)
                                    } else {
                                        // Names that contain a reserved word only get a toast. The
                                        // check below then leaves Next disabled and username
                                        // unchanged.
                                        if (usernameFromEditText.lowercase().contains("exampleco")) {
                                            val toastMessage = getString(R.string.toast_username_cannot_be_bthr)
                                            Toast.makeText(this@UsernameActivity, toastMessage, Toast.LENGTH_SHORT).show()
                                        }
                                        if (usernameFromEditText.lowercase().contains(
                                                "admin"
                                            )
                                        ) {
                                            val toastMessage = getString(R.string.toast_username_cannot_be_admin)
                                            Toast.makeText(this@UsernameActivity, toastMessage, Toast.LENGTH_SHORT).show()
                                        }
                                        // Only a free name with neither reserved word is stored
                                        // and enables Next.
                                        if (!usernameFromEditText.lowercase().contains("admin") && !usernameFromEditText.lowercase().contains("exampleco")) {
                                            username = usernameFromEditText
                                            showGreenCheck()
                                            enableNextButton()
                                        }
                                    }
                                }
                            }
                        }
                    }, DELAY)
                } else {
                    timer.cancel()
                    hideLookingUpUsernameProgressBar()
                }
            }
        })
    }

    /**
     * Reads a single value under username-emails keyed by the given name. The callback gets true
     * when any value exists there.
     */
    fun checkIfUsernameAlreadyExists(input: String, resultCallback: (Boolean) -> Unit) {
        val reference = FirebaseDatabase.getInstance().reference
        val usernameRef = reference.child("username-emails").child(input)
        usernameRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    Log.d("UsernameActivity", "username exists")
                    resultCallback(true)
                } else {
                    Log.d("UsernameActivity", "username doesn't exist")
                    resultCallback(false)
                }
            }

            // If the read is cancelled, resultCallback is never called. The progress bar is
            // hidden, the error is shown and Next stays disabled.
            override fun onCancelled(error: DatabaseError) {
                hideLookingUpUsernameProgressBar()
                Toast.makeText(this@UsernameActivity, error.message, Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * Called only after a lookup accepts the current text.
     */
    fun enableNextButton() {
        nextButton.isEnabled = true
    }

    private fun disableNextButton() {
        nextButton.isEnabled = false
    }

    fun showGreenCheck() {
        greenCheck.visibility = View.VISIBLE
    }

    private fun hideGreenCheck() {
        greenCheck.visibility = View.GONE
    }

    private fun showLookingUpUsernameProgressBar() {
        progressBar.visibility = View.VISIBLE
    }

    /**
     * Called after a lookup result for the current text and when the read is cancelled. It is also
     * called in onCreate and when the text drops under 3 characters.
     */
    fun hideLookingUpUsernameProgressBar() {
        progressBar.visibility = View.GONE
    }
}
