package app.lorronex.bethere.activities.login

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import app.lorronex.bethere.AccountType
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.utils.makeCircular

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage

import java.util.Locale

/**
 * Request code for the photo picker. Keep it distinct from other request codes.
 */
const val RequestCodePhotoPicker = 230

/**
 * `SignupActivity` handles new user registration, allowing the user to input personal details,
 * select a profile picture, and create an account with Firebase Authentication and Realtime Database.
 */
class SignupActivity : AppCompatActivity() {

    // UI components for user input and navigation
    private lateinit var alreadyHaveAccount: Button
    private lateinit var nameEditText: EditText
    private lateinit var usernameEditText: EditText
    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var signupButton: Button
    private lateinit var loginButton: Button
    private lateinit var backButton: Button

    // Image components for profile picture selection
    private lateinit var profileImageView: ImageView
    private lateinit var placeholderProfileImageView: ImageView
    /**
     * Assigned only in the photo picker result, so it stays uninitialised until the user picks an
     * image.
     */
    private lateinit var selectedImageUri: Uri
    private lateinit var photoPickerLauncher: ActivityResultLauncher<Intent>

    // Permissions and user details
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var accountType: AccountType
    private lateinit var currentUserID: String
    private lateinit var username: String
    private val signupActivityTag = "SignupActivity"

    companion object {
        /**
         * Counts retries after the first upload attempt, not total attempts.
         */
        const val MAX_RETRIES = 3
        /**
         * Multiplied by the current retry count to get each retry's delay.
         */
        const val BACKOFF_TIME = 2000L // 2 seconds in milliseconds
    }

    /**
     * Called when the activity is created. Sets up the layout, extracts user data from the intent,
     * configures views, and initializes permissions for photo selection.
     *
     * @param savedInstanceState Bundle that contains the data from the savedInstanceState, if available.
     */
    @RequiresApi(33)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        // Extract username and account type from the intent
        username = intent.getStringExtra("username")!!
        // Both extras are required: a missing one throws at the `!!`, and an accountType that is
        // not an exact AccountType constant name makes valueOf throw IllegalArgumentException.
        accountType = AccountType.valueOf(intent.getStringExtra("accountType")!!)

        setupViews() // Initialize UI components
        setupListeners() // Set up event listeners
        // Both result launchers are registered here because registerForActivityResult must be
        // called before the activity reaches STARTED.
        setupPhotoPermissions() // Set up permissions for accessing media
    }

    /**
     * Initializes the views used in the activity, including EditText fields, buttons, and image views.
     * Also pre-populates the username field if available from the intent.
     */
    private fun setupViews() {
        // Initialize image views for profile photo
        profileImageView = findViewById(R.id.profilePhoto_imageView_SignupActivity)
        placeholderProfileImageView = findViewById(R.id.placeholderProfilePhoto_imageView_SignupActivity)

        // Initialize EditText fields
        nameEditText = findViewById(R.id.name_editText_SignupActivity)
        usernameEditText = findViewById(R.id.username_editText_SignupActivity)
        usernameEditText.setText(username) // Pre-fill username from intent
        emailEditText = findViewById(R.id.email_editText_SignupActivity)
        passwordEditText = findViewById(R.id.password_editText_SignupActivity)

        // Initialize buttons for navigation
        backButton = findViewById(R.id.back_button_SignUpActivity)
        signupButton = findViewById(R.id.signup_button_SignupActivity)

        setupTerms() // Set up terms and conditions text
    }

    /**
     * Sets up click listeners for buttons and image views to handle user interactions.
     */
    @RequiresApi(33)
    private fun setupListeners() {
        // Set up click listeners for the profile photo and navigation buttons
        profileImageView.setOnClickListener {
            // READ_MEDIA_IMAGES only exists from API 33, which is why these methods are annotated
            // @RequiresApi(33).
            if (isPermissionGranted(READ_MEDIA_IMAGES)) {
                launchPhotoPicker()
            } else {
                requestPermissionOrShowRationale(READ_MEDIA_IMAGES)
            }
        }
        backButton.setOnClickListener {
            finish()
        }
        signupButton.setOnClickListener {
            createUserInFirebase()
        }
    }

    /**
     * Handles the account creation process by authenticating the user with email and password.
     * If successful, the profile image is uploaded to Firebase Storage, and then user data
     * is saved in Firebase Realtime Database.
     */
    private fun createUserInFirebase() {
        val auth = FirebaseAuth.getInstance()
        val username = usernameEditText.text.toString()
        val email = emailEditText.text.toString()
        val password = passwordEditText.text.toString()

        // The name field is not checked; only email, password and username must be non-empty.
        if (email.isNotEmpty() && password.isNotEmpty() && username.isNotEmpty()) {
            // A profile photo is required, so stop early when none has been chosen
            if (!::selectedImageUri.isInitialized) {
                Toast.makeText(this, getString(R.string.toast_signup_error), Toast.LENGTH_SHORT).show()
                return
            }

            val progressDialog = ProgressDialog(this).apply {
                val title = getString(R.string.progress_dialog_signup_title)
                val message = getString(R.string.progress_dialog_signup_message)
                setTitle(title)
                setMessage(message)
                setCanceledOnTouchOutside(false)
                show()
            }

            // Create user with email and password
            auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        currentUserID = it.result?.user?.uid.toString()
                        uploadImageToFirebaseStorage(progressDialog)
                    }
                }
                .addOnFailureListener {
                    Log.d(signupActivityTag, "Failed to create user: ${it.message}")
                    Toast.makeText(
                        this,
                        getString(R.string.toast_signup_error) + ": ${it.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                    auth.signOut()
                    progressDialog.dismiss()
                }
        } else {
            Toast.makeText(
                this, getString(R.string.toast_no_email_password_error),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Uploads the selected profile image to Firebase Storage.
     * If successful, retrieves the download URL and proceeds to save user information
     * in Firebase Realtime Database.
     *
     * @param progressDialog ProgressDialog to display progress while uploading multimedia.
     */
    private fun uploadImageToFirebaseStorage(progressDialog: ProgressDialog, retryCount: Int = 0) {
        val storage = FirebaseStorage.getInstance()
        // The object path is keyed by uid, so each account has exactly one profile image and a
        // retry overwrites the same object.
        val storageRef = storage.getReference("/profile_images/$currentUserID")
        val uploadTask = storageRef.putFile(selectedImageUri)

        uploadTask.addOnSuccessListener { taskSnapshot ->
            storageRef.downloadUrl.addOnSuccessListener { downloadUri ->
                saveUserToFirebaseDatabase(downloadUri.toString(), progressDialog)
            }.addOnFailureListener { ex ->
                Toast.makeText(
                    this,
                    getString(R.string.toast_signup_error) + ": ${ex.message}",
                    Toast.LENGTH_SHORT
                ).show()
                FirebaseAuth.getInstance().signOut()
                progressDialog.dismiss()
            }
        }.addOnFailureListener { e ->
            if (retryCount < MAX_RETRIES) {
                // The delay grows with the retry count, so after the first failure the waits are 0
                // ms, 2000 ms and 4000 ms. That makes four attempts in total before the error
                // toast.
                Handler(Looper.getMainLooper()).postDelayed({
                    uploadImageToFirebaseStorage(progressDialog, retryCount + 1)
                }, BACKOFF_TIME * retryCount)
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.toast_signup_error) + ": ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
                FirebaseAuth.getInstance().signOut()
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Stores user details (including profile image URL and FCM tokens) in Firebase Realtime Database.
     * Sends an email verification if successful and navigates to the main activity.
     *
     * @param profileImageUrl The URL of the uploaded profile image.
     * @param progressDialog ProgressDialog to display progress while saving user data.
     */
    fun saveUserToFirebaseDatabase(profileImageUrl: String, progressDialog: ProgressDialog) {
        // New FCM Token dictionary
        val currentDateTime = System.currentTimeMillis()
        val fcmTokensDictionary = mutableMapOf<String, Long>()

        // Get the current FCM token
        val token = FirebaseMessaging.getInstance().token
        token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.d(signupActivityTag, "Fetching FCM registration token failed", task.exception)
                // When no FCM token can be fetched, nothing is written to the database, the user
                // is shown an error and signed out, and is not navigated on.
                Toast.makeText(
                    this, getString(R.string.toast_signup_error) + ": ${task.exception?.message}",
                    Toast.LENGTH_SHORT
                ).show()
                FirebaseAuth.getInstance().signOut()
                progressDialog.dismiss()
                return@addOnCompleteListener
            }
            // Get new FCM registration token
            val newToken = task.result!!
            // The timestamp was taken before the token request, so it marks when saving started
            // rather than when the token arrived.
            fcmTokensDictionary[newToken] = currentDateTime
            val user = HashMap<String, Any>()
            // Lowercased with the device locale. The same value is the key in username-emails, so
            // lookups must normalise usernames the same way.
            val username = usernameEditText.text.toString().lowercase(Locale.getDefault())
            user["uid"] = currentUserID
            user["username"] = username
            user["name"] = nameEditText.text.toString()
            user["email"] = emailEditText.text.toString()
            user["profileImageURL"] = profileImageUrl
            user["accountType"] = accountType.toString()
            user["fcmTokens"] = fcmTokensDictionary

            // Save the username and email in the username-emails node
            val usernamesAndEmailsNode = HashMap<String, Any>()
            usernamesAndEmailsNode[username] = emailEditText.text.toString()
            // The users write below starts only after this write has succeeded.
            val usernameTask = FirebaseDatabase.getInstance().reference.child("username-emails")
                .updateChildren(usernamesAndEmailsNode)

            // Wrapping the record under its uid makes updateChildren replace only this user's
            // child and leave other users untouched.
            val userNode = HashMap<String, Any>()
            userNode[currentUserID] = user
            val auth = FirebaseAuth.getInstance()
            val uploadTask = usernameTask.onSuccessTask { FirebaseDatabase.getInstance().reference.child("users")
                .updateChildren(userNode) }
            uploadTask.addOnSuccessListener {
                progressDialog.dismiss()
                val currentLocale = Locale.getDefault()
                // Makes the verification email use the device language.
                auth.setLanguageCode(currentLocale.language)
                // Navigation below does not wait for the verification email. The toast appears
                // only if sending succeeds.
                auth.currentUser?.sendEmailVerification()?.addOnSuccessListener {
                    Toast.makeText(this, getString(R.string.toast_signup_success), Toast.LENGTH_LONG)
                        .show()
                }
                val intent = Intent(this, MainActivity::class.java).apply {
                    // Clearing the task means Back from MainActivity cannot return to the signup
                    // or login screens.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                finish()
            }.addOnFailureListener {
                Toast.makeText(
                    this, getString(R.string.toast_signup_error) + ": ${it.message}",
                    Toast.LENGTH_SHORT
                ).show()
                auth.signOut()
                progressDialog.dismiss()
            }
        }
    }

    // Helper functions for handling permissions
    private fun isPermissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun requestPermissionOrShowRationale(permission: String) {
        // The system returns true only after the user has denied once. On the first request, and
        // after "don't ask again", the launcher is called directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            showPermissionRationaleDialog(permission)
        } else {
            requestPermissionLauncher.launch(permission)
        }
    }

    private fun showPermissionRationaleDialog(permission: String) {
        // Customize AlertDialog title, message, and button text color to dark gray
        // Shows a customized alert dialog where app explains the user why it requests permission
        // to use device images
        val rationaleDialogTitle = getString(R.string.permission_needed)
        val rationaleDialogMessage = getString(R.string.app_needs_access_images)
        val positiveText = getString( R.string.OK)
        val negativeText = getString(R.string.cancel)
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(rationaleDialogTitle)
            .setMessage(rationaleDialogMessage)
            .setPositiveButton(positiveText) { _, _ ->
                requestPermissionLauncher.launch(permission)
            }
            .setNegativeButton(negativeText, null)
            .create().apply {
                // Dialog buttons exist only once the dialog is shown, so styling them has to
                // happen in the show listener.
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
                    getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)
                    getButton(AlertDialog.BUTTON_POSITIVE).isAllCaps = false
                    getButton(AlertDialog.BUTTON_NEGATIVE).isAllCaps = false
                }
            }
        alertDialog.show()
    }

    private fun setupPhotoPermissions() {
        photoPickerLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_OK) {
                val data: Intent? = result.data
                // A result without a data Uri leaves any earlier selection unchanged.
                data?.data?.let { data ->
                    selectedImageUri = data
                    val selectedImageBitmap = MediaStore.Images.Media.getBitmap(contentResolver, selectedImageUri)
                    profileImageView.setImageBitmap(selectedImageBitmap)
                    // Runs after the bitmap is set so the circular shape applies to the chosen
                    // image.
                    profileImageView.makeCircular()
                    placeholderProfileImageView.visibility = View.GONE
                }
            }
        }
        requestPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) launchPhotoPicker() else showPhotosDeniedToast()
        }
    }

    // Function to handle the result of the permission request.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as for an interrupted request, is treated the same as a denial.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchPhotoPicker()
        } else {
            showPhotosDeniedToast()
        }
    }

    private fun showPhotosDeniedToast() {
        val text = getString(R.string.toast_permission_photos_denied)
        val duration = Toast.LENGTH_LONG
        val toast = Toast.makeText(this, text, duration)
        toast.show()
    }

    private fun launchPhotoPicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply { type = "image/*" }
        photoPickerLauncher.launch(intent)
    }

    private fun setupTerms() {
        // Display language according to device language
        val termsTextView = findViewById<TextView>(R.id.terms_textView_SignupActivity)
        val termsConditionsLink = getString(R.string.terms_conditions)
        val privacyPolicyLink = getString(R.string.privacy_policy)
        val termsText = getString(R.string.by_signing_up) +
                " " + termsConditionsLink + " " +
                getString(R.string.and_that_you_have) + " " + privacyPolicyLink
        val spannableString = SpannableString(termsText)

        // Set up clickable spans for terms and conditions and privacy policy
        val termsStartIndex = termsText.indexOf(termsConditionsLink)
        val termsEndIndex = termsStartIndex + termsConditionsLink.length
        val privacyStartIndex = termsText.indexOf(privacyPolicyLink)
        val privacyEndIndex = privacyStartIndex + privacyPolicyLink.length

        spannableString.setSpan(object : ClickableSpan() {
            // Define behavior for terms or conditions links
            override fun onClick(textView: View) {
                val url = "https://app.example/terms-and-conditions"
                openWebPage(url)
            }
        }, termsStartIndex, termsEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannableString.setSpan(object : ClickableSpan() {
            // Define behavior for privacy policy link
            override fun onClick(textView: View) {
                val url = "https://app.example/privacy-policy"
                openWebPage(url)
            }
        }, privacyStartIndex, privacyEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        termsTextView.text = spannableString
        // Without LinkMovementMethod the ClickableSpans receive no taps.
        termsTextView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun openWebPage(url: String) {
        val webpage = Uri.parse(url)
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        // resolveActivity returns null when no installed app can handle ACTION_VIEW for this Uri.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            // Show a dialog to inform the user
            val title = getString(R.string.no_browser_found)
            val message = getString(R.string.no_browser_found_message)
            val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage("$message: $url")
                .setPositiveButton("OK", null)
                .show()
            // getButton only returns the button after show(), so the colour is set here rather
            // than on the builder.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
            dialog.show()
        }
    }
}
