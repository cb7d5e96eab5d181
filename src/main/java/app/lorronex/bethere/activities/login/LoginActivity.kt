/*
 * Signs a user in through one of three routes: email or username with a password, Google, or
 * Facebook, each ending in a Firebase Authentication session. onCreate wires the views and
 * listeners. The Google and Facebook screens report back through onActivityResult, which sends
 * Google results to firebaseAuthWithGoogle and every other request code to the Facebook callback
 * manager. After a social sign-in, checkIfSignUpNeededAfterFacebookOrGoogleLogin looks up the
 * Firebase uid in Database and either opens NameActivity to finish sign-up or closes with
 * RESULT_OK. The password route first turns a username into an email through Database, then checks
 * email verification before closing, and errors are shown as alert dialogs.
 */
package app.lorronex.bethere.activities.login

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.onboarding.AccountTypeActivity
import app.lorronex.bethere.activities.onboarding.NameActivity
import app.lorronex.bethere.utils.Database
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * Log tag for the lifecycle overrides and the email and password sign-in path.
     */
    private val loginActivityTag = "LoginActivityTag"

    /**
     * Assigned in onCreate and read only by firebaseAuthWithGoogle. The password and Facebook
     * paths call FirebaseAuth.getInstance() themselves.
     */
    private lateinit var auth: FirebaseAuth
    private lateinit var oneTapClient: SignInClient

    private lateinit var signUpButton: Button
    private lateinit var loginButton: Button
    /**
     * Built in onCreate from the Google sign-in options. signIn and the error path in
     * firebaseAuthWithGoogle both sign out through it.
     */
    lateinit var googleSignInClient: GoogleSignInClient

    private lateinit var usernameInput: EditText
    private lateinit var passwordInput: EditText

    private lateinit var forgotPassword: Button
    private lateinit var dontHaveAccountButton: Button
    private lateinit var googleSignInButton: LinearLayout

    /**
     * Filled by setupStrings before any listener can fire. showError reads ok as its button label,
     * so these must be set before any error dialog is built.
     */
    private lateinit var invalidUsernameError: String
    private lateinit var ok: String

    //facebook variables
    val callbackManager = CallbackManager.Factory.create()
    private var facebookLoginButton: LoginButton? = null
    /**
     * The clickable layout that starts Facebook login in place of a LoginButton widget.
     */
    private lateinit var facebookLinearLayout: LinearLayout
     val EMAIL = "email"
     val PUBLIC_PROFILE = "public_profile"


    /**
     * Request code that onActivityResult compares against to pick out the Google result. Any other
     * code is handed to the Facebook callbackManager.
     */
    private val RC_SIGN_IN = 462
    private var showOneTapUI = true


    /**
     * Set only in onFacebookLoginButtonComplete. Every other dismissal uses ?., so the Google
     * path, which never shows this spinner, can reach the same calls without failing.
     */
    var spinnerAlertController: AlertDialog? =
        null // A variable to hold the reference to the AlertController

    /**
     * The order of the setup calls matters. setupViews must assign the view fields before
     * setupListeners attaches handlers to them, and setupStrings loads the texts the error dialogs
     * need.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        setupStrings()
        setupViews()
        setupFacebookLoginButton()
        setupListeners()

        auth = FirebaseAuth.getInstance()

        // The ID token requested here is what firebaseAuthWithGoogle turns into a Firebase
        // credential. Without it, account.idToken would be null and onActivityResult would only
        // log and stop.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)

        googleSignInButton.setOnClickListener {
            signIn()
        }
    }

    /**
     * Signs out of Google first so the account picker appears again instead of the last account
     * being returned straight away. The intent is launched in the completion listener, so it
     * starts whether or not the sign-out succeeded.
     */
    private fun signIn() {
        googleSignInClient.signOut().addOnCompleteListener {
                val signInIntent = googleSignInClient.signInIntent
                startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    private fun setupStrings() {
        invalidUsernameError = getString(R.string.invalid_username)
        ok = getString(R.string.ok)
    }

    private fun setupViews() {
        loginButton = findViewById(R.id.login_button_LoginActivity)
        usernameInput = findViewById(R.id.username_editText_LoginActivity)
        passwordInput = findViewById(R.id.password_editText_LoginActivity)

        forgotPassword = findViewById(R.id.forgot_password_button_LoginActivity)
        dontHaveAccountButton = findViewById(R.id.dont_have_account_LoginActivity)
        signUpButton = findViewById(R.id.signup_LoginActivity)

        googleSignInButton = findViewById(R.id.google_login_button_LinearLayout)

    }

    /**
     * Both the "don't have an account" button and the sign-up button open AccountTypeActivity.
     */
    private fun setupListeners() {
        forgotPassword.setOnClickListener { startActivity(Intent(this, ForgotPasswordActivity::class.java)) }
        loginButton.setOnClickListener { handleLoginButton() }
        dontHaveAccountButton.setOnClickListener { startActivity(Intent(this, AccountTypeActivity::class.java)) }
        signUpButton.setOnClickListener { startActivity(Intent(this, AccountTypeActivity::class.java)) }
        // Responds to the keyboard's Done action, or to a hardware Enter on key-down only, so a
        // single Enter press does not submit once for down and again for up. Returning true
        // consumes the event.
        passwordInput.setOnEditorActionListener { _, actionId, event ->
            return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE || (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                handleLoginButton()
                true
            } else {
                false
            }
        }
    }

    /**
     * The flag extra is added only when true, so NameActivity gets no key at all for false.
     * accountType is always "Person". In this file it is only called with true.
     */
    private fun openNameActivity(isOpeningFromFacebookOrGoogle: Boolean = false) {
        val intent = Intent(this, NameActivity::class.java)
        if (isOpeningFromFacebookOrGoogle) {
            intent.putExtra("isOpeningFromFacebookOrGoogle", true)
        }
        intent.putExtra("accountType", "Person")
        startActivity(intent)
    }

    /**
     * Facebook login is started from the layout click, and its result returns through
     * onActivityResult to callbackManager and then to the callbacks registered here. The callbacks
     * are registered once each time onCreate runs.
     */
    private fun setupFacebookLoginButton() {
        // Initialize the Facebook SDK
        FacebookSdk.sdkInitialize(applicationContext)



        // Set up the LinearLayout to initiate Facebook login when clicked
        facebookLinearLayout = findViewById(R.id.facebook_login_linearLayout)
        facebookLinearLayout.setOnClickListener {
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("email", "public_profile"))

        }

        // Register login callbacks for Facebook login
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            // All three callbacks funnel into onFacebookLoginButtonComplete. A success passes the
            // result, a cancel passes nothing, and an error passes the exception.
            override fun onSuccess(loginResult: LoginResult) {
                // Handle successful Facebook login
                Log.d("FacebookLogin", "Facebook login successful")
                onFacebookLoginButtonComplete(loginResult, null)
            }

            override fun onCancel() {
                // Handle canceled Facebook login
                Log.d("FacebookLogin", "Facebook login cancelled")
                // With no error, a cancel still goes through the spinner and token check. Whatever
                // AccessToken.getCurrentAccessToken() returns then decides the outcome.
                onFacebookLoginButtonComplete(null, null)
            }

            override fun onError(exception: FacebookException) {
                // Handle Facebook login error
                Log.e("FacebookLogin", "Facebook login error", exception)
                // An error makes onFacebookLoginButtonComplete return at once, with no spinner and
                // no message.
                onFacebookLoginButtonComplete(null, exception)
            }
        })
    }



    // Activity Result Function for Google and Facebook Login
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("BTHR", "onActivityResult requestCode is $requestCode, resultCode is $resultCode, data is $data")
        // Check requestCode to handle Google and Facebook login result separately
        if (requestCode == RC_SIGN_IN) {
            // getResult(ApiException::class.java) throws ApiException when Google sign-in failed
            // or was cancelled, and the catch below logs its status code.
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account: GoogleSignInAccount? = task.getResult(ApiException::class.java)
                if (account != null && account.idToken != null) {
                    Log.d("BTHR", "login: firebaseAuthWithGoogle with ID: ${account.id}")
                    Log.d("BTHR", "login: firebaseAuthWithGoogle with ID: ${account.displayName}")
                    Log.d("BTHR", "login: firebaseAuthWithGoogle with ID: ${account.email}")
                    Log.d("BTHR", "login: firebaseAuthWithGoogle with ID: ${account.familyName}")
                    Log.d("BTHR", "login: firebaseAuthWithGoogle with ID: ${account.givenName}")
                    Log.d("BTHR", "login: firebaseAuthWithGoogle with ID: ${account.photoUrl}")
                    val idToken = account.idToken
                    // The !! holds because the check above already confirmed idToken is non-null.
                    firebaseAuthWithGoogle(idToken!!, account)
                } else {
                    Log.e("BTHR", "Google ID token is null")
                }
                } catch (e: ApiException) {
                Log.e("BTHR", "login: Google sign in failed with error code: ${e.statusCode}", e)
            }
        } else {
            // Every request code other than RC_SIGN_IN is assumed to belong to Facebook login.
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * The credential uses only the Google ID token; the access token argument is null. The
     * completion listener is tied to this activity, so the Tasks API drops it when the activity
     * stops.
     */
    private fun firebaseAuthWithGoogle(idToken: String, googleSignInAccount: GoogleSignInAccount) {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Log.d("BTHR", "login: signInWithCredential:success")
                    val user = auth.currentUser

                    // Runs on Main because the check suspends for a database lookup on IO and then
                    // starts activities or finishes this one.
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            checkIfSignUpNeededAfterFacebookOrGoogleLogin()
                            // The following code would run after checkIfSignUpNeededAfterFacebookOrGoogleLogin() completes
                        } catch (e: Exception) {
                            // Handle the exception here
                            spinnerAlertController?.dismiss()
                            // If the lookup throws, both Facebook and Google are signed out so the
                            // next attempt starts from a fresh account choice.
                            LoginManager.getInstance().logOut()

                            googleSignInClient.signOut().addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    // Sign-out was successful.
                                    Log.d("GoogleSignOut", "Sign out successful")
                                } else {
                                    // Sign-out failed.
                                    Log.e("GoogleSignOut", "Sign out failed")
                                }
                            }
                        }
                    }

                } else {
                    // A failed Google credential sign-in is only logged; no dialog is shown.
                    Log.d("BTHR", "login: signInWithCredential:failure", task.exception)
                }
            }
    }

    /**
     * Unless the call carries an error, a modal spinner is shown at once. Each branch below must
     * then dismiss it, either directly or through checkIfSignUpNeededAfterFacebookOrGoogleLogin.
     */
    fun onFacebookLoginButtonComplete(result: LoginResult?, error: Exception?) {
        if (error != null) {
            return
        }
        var alertDialog = showSpinner()
        spinnerAlertController = alertDialog
        present(alertDialog, true)

        // The SDK's current token is read here rather than the token inside result, so the cancel
        // path, which passes a null result, is handled the same way.
        val accessToken = AccessToken.getCurrentAccessToken()

        if (accessToken != null) {
            // AccessToken will be null if the person did not complete log in with facebook
            // We have successfully logged in with Facebook!
            // Handle Facebook authentication here
            // You can use accessToken.token to get the Facebook access token

            val credential = FacebookAuthProvider.getCredential(accessToken.token)
            FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener { task: Task<AuthResult?> ->
                    if (task.isSuccessful) {
                        val user = FirebaseAuth.getInstance().currentUser
                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                checkIfSignUpNeededAfterFacebookOrGoogleLogin()
                                // The following code would run after checkIfSignUpNeededAfterFacebookOrGoogleLogin() completes
                            } catch (e: Exception) {
                                // Handle the exception here
                                spinnerAlertController?.dismiss()
                                LoginManager.getInstance().logOut()
                            }
                        }
                    } else {
                        // 1- Handle error -> task.exception
                        spinnerAlertController?.dismiss()
                        // Logging out of Facebook clears the current access token. A later tap
                        // then starts a new Facebook login instead of reusing a token that
                        // Firebase has just rejected.
                        LoginManager.getInstance().logOut()

                        // Handle the specific error for account linking (you can customize this part as needed)
                        val exception = task.exception
                        // A collision means the email is already registered with another sign-in
                        // provider. If the exception carries no email, nothing further is shown.
                        if (exception is FirebaseAuthUserCollisionException) {
                            // Step 3: provide the users email through FirebaseAuthUserCollisionException and fetchSignInMethodsForEmail
                            val email = exception.email
                            // Fetch the sign-in methods for the provided email
                            if (email != null) {
                                val signInMethodsTask = FirebaseAuth.getInstance().fetchSignInMethodsForEmail(
                                    email
                                )
                                signInMethodsTask.addOnCompleteListener { fetchTask ->
                                    if (fetchTask.isSuccessful) {
                                        // Step 4: get the sign-in methods from the task
                                        val signInMethods = fetchTask.getResult().getSignInMethods()
                                        if (signInMethods != null && !signInMethods.isEmpty()) {
                                            // Only the first method is reported. For example, a
                                            // list of ["password", "google.com"] yields
                                            // "password", which becomes the email_password string
                                            // in the alert.
                                            val signInMethod = signInMethods.iterator().next() //example password or facebook
                                            val signInMethodReadableString = convertCredentialTypeToReadableName(signInMethod)

                                            // Step 5: For the user display the sign-in method in the alert (which type the user has used instead on previous login attempt)
                                            val linkingRequiredTitle = getString(R.string.accountLinkingRequiredAlertTitle, signInMethodReadableString)
                                            val linkingRequiredMessage = getString(R.string.accountLinkingRequiredAlertMessage, email, signInMethodReadableString)
                                            val alert = AlertDialog.Builder(this)
                                                .setTitle(linkingRequiredTitle)
                                                .setMessage(linkingRequiredMessage)
                                                .setPositiveButton(
                                                    android.R.string.ok
                                                ) { dialog, which -> dialog.dismiss() }
                                                .create()

                                            // The buttons can only be styled inside the show
                                            // listener, because the dialog creates them when it is
                                            // shown.
                                            alert.setOnShowListener {
                                                val positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                                                val negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE)

                                                positiveButton.setTextColor(Color.DKGRAY)
                                                negativeButton.setTextColor(Color.DKGRAY)

                                                positiveButton.isAllCaps = false
                                                negativeButton.isAllCaps = false
                                            }
                                            alert.show()
                                        } else {
                                            val alertTitle = ""
                                            val alertMessage = getString(R.string.unexpected_error)
                                            showError(alertTitle, alertMessage)
                                        }
                                    } else {
                                        val alertTitle = ""
                                        val alertMessage = getString(R.string.unexpected_error)
                                        showError(alertTitle, alertMessage)
                                    }
                                }
                            }
                        } else {
                            // Handle other types of errors
                            val alertTitle = ""
                            val alertMessage = getString(R.string.unexpected_error)
                            showError(alertTitle, alertMessage)
                        }
                    }
                }
        } else {
            // Handle Facebook authentication failure and allow the user to log in using an alternate method
            spinnerAlertController?.dismiss()

        }
    }

    /**
     * Maps a Firebase provider id to a display name. For example, "facebook.com" gives "Facebook"
     * and "google.com" gives "Google", while any other id falls back to the generic
     * accountLinkingRequiredAnotherMethod text.
     */
    fun convertCredentialTypeToReadableName(
        method: String
    ): String { // Step 5: credential map to readable string ex"google.com" will return "Google" and included in alert
        when (method) {
            "password" -> return getString(R.string.email_password)
            "facebook.com" -> return "Facebook"
            "google.com" -> return "Google"
        }

        return getString(R.string.accountLinkingRequiredAnotherMethod)
    }

    /**
     * Returns silently if no one is signed in. The spinner is dismissed before the lookup, so no
     * spinner is visible while the database is queried. Exceptions from the lookup propagate to
     * the callers, whose catch blocks log the user out.
     */
    suspend fun checkIfSignUpNeededAfterFacebookOrGoogleLogin() {
        val user = FirebaseAuth.getInstance().currentUser ?: return
        val uid = user.uid ?: return

        spinnerAlertController?.dismiss()

        // The lookup runs on the IO dispatcher so the main thread is not held. A null result means
        // no user record exists for this uid yet.
        val userAccount = withContext(Dispatchers.IO) {
            Database.fetchUserWithUid(uid)
        }

        if (userAccount == null) {
            // No account has been made, go to name activity
            openNameActivity(true)
        } else {
            successfulLogin()
        }
    }

    /**
     * The result is set before finish so the caller receives RESULT_OK. overridePendingTransition
     * after finish makes this screen slide down while the screen beneath it does not animate.
     */
    private fun successfulLogin() {
        setResult(RESULT_OK)
        finish()
        overridePendingTransition(R.anim.none, R.anim.slide_to_bottom);
    }

    /**
     * Only builds the dialog; the caller shows it through present. Because setCancelable is false,
     * back presses and outside taps cannot close it, so it stays up until code dismisses it.
     */
    private fun showSpinner(): AlertDialog {
        // Create an instance of ProgressBar
        val progressBar = ProgressBar(this)
        progressBar.isIndeterminate = true
        // This padding is 48 raw pixels, unlike handleLoginButton, which converts 16 dp to pixels.
        progressBar.setPadding(48, 48, 48, 48)
        progressBar.indeterminateTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.yellowMustard))

        // Initialize instance of Alert with ProgressBar
        val alertDialog = AlertDialog.Builder(this)
            .setView(progressBar)
            .setCancelable(false)
            .create()

        // Center the dialog and set its background
        alertDialog.window?.let { window ->
            window.setGravity(Gravity.CENTER)
            window.setBackgroundDrawable(getDrawable(R.drawable.rounded_gray3d))
        }

        return alertDialog
    }


    /**
     * In this file it is only called with animated set to true. The false branch sets
     * windowAnimations to 0 in the window attributes before showing.
     */
    fun present(
        alertDialog: AlertDialog,
        animated: Boolean
    ) { // Step 2: A 'present' function which accepts an 'AlertDialog' object and an 'animated' boolean parameter
        // Check if animated param is true
        if (animated) {
            // If 'animated' is 'true', show the AlertDialog.
            alertDialog.show()
        } else {
            // If 'animated' is 'false', suppress the transition animation and show that 'AlertDialog' object.
            val window = alertDialog.window
            val lp = window?.attributes
            lp?.windowAnimations = 0
            alertDialog.show()
        }
    }

    /**
     * Empty fields stop the flow with a toast before any dialog or network call. Otherwise a
     * non-cancelable progress dialog is shown, and every branch below dismisses it, either here or
     * inside signInWithFirebase.
     */
    private fun handleLoginButton() {
        val auth = FirebaseAuth.getInstance()
        val usernameOrEmail = usernameInput.text.toString()
        val password = passwordInput.text.toString()
        val toastMessage = getString(R.string.toast_no_email_password_error)

        if (usernameOrEmail.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show()
            return
        }

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.progress_dialog_login_title))
        builder.setMessage(getString(R.string.progress_dialog_login_message))
        builder.setCancelable(false)

        val progressBar = ProgressBar(this)
        val paddingInDp = 16
        val density = resources.displayMetrics.density
        // Converts dp to pixels. For example, at a density of 2.0, 16 dp becomes 32 px on each
        // side.
        val paddingInPx = (paddingInDp * density).toInt()
        progressBar.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx)
        builder.setView(progressBar)

        val progressDialog: AlertDialog = builder.create()
        progressDialog.show()

        // Input that matches isEmail is used as the email directly. For example, "user_42" is a
        // valid username and is looked up in Database, while "user.42" is rejected with no lookup
        // because '.' is not an allowed character.
        if (isEmail(usernameOrEmail)) {
            signInWithFirebase(auth, usernameOrEmail, password, progressDialog)
        } else {
            if (isValidUsername(usernameOrEmail)) {
                // A null email means no account has this username. That case shows the same
                // invalid-username error as a malformed username.
                Database.fetchEmailWithUsername(usernameOrEmail) { email ->
                    if (email != null) {
                        signInWithFirebase(auth, email, password, progressDialog)
                    } else {
                        // Unable to log in with the provided username or email
                        progressDialog.dismiss()
                        val errorTitle = getString(R.string.error_login_title)
                        showError(errorTitle, invalidUsernameError)
                    }
                }
            } else {
                // Username is only a username and contains characters that aren't letters, numbers, or underscores
                progressDialog.dismiss()
                val errorTitle = getString(R.string.error_login_title)
                showError(errorTitle, invalidUsernameError)
            }
        }
    }


    /**
     * Allows only ASCII letters, digits and underscore; "user-42" fails on the '-'. An empty
     * string would pass all(), but handleLoginButton rejects empty input before calling this.
     */
    private fun isValidUsername(username: String): Boolean {
        val validCharacters = ('a'..'z') + ('A'..'Z') + ('0'..'9') + '_'
        return username.all { it in validCharacters }
    }

    private fun isEmail(value: String): Boolean {
        val emailRegex =
            "^[\\w._%+-]+@[\\w.-]+\\.[a-zA-Z]{2,}$"
        val pattern = Pattern.compile(emailRegex)
        return pattern.matcher(value).matches()
    }

    /**
     * The progress dialog is dismissed first in every outcome. The email passed on for
     * verification is the resolved address, not the username that was typed.
     */
    private fun signInWithFirebase(firebaseAuth: FirebaseAuth, email: String, password: String, alertDialog: AlertDialog) {
        firebaseAuth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                alertDialog.dismiss()
                if (task.isSuccessful) {
                    val currentFirebaseUser = FirebaseAuth.getInstance().currentUser
                    if (currentFirebaseUser != null) {
                        if (!currentFirebaseUser.isEmailVerified) {
                            Log.d(loginActivityTag, "$loginActivityTag: currentFirebaseUser email is not verified")
                            checkIfEmailVerificationNeeded(currentFirebaseUser, email)
                        } else {
                            Log.d(loginActivityTag, "$loginActivityTag: currentFirebaseUser email verified")

                            successfulLogin()
                        }
                    } else {
                        // A successful task with no current user is only logged.
                        Log.d(loginActivityTag, "$loginActivityTag: currentFirebaseUser is null")
                    }
                } else {
                    Log.d(loginActivityTag, "$loginActivityTag: signInWithEmailAndPassword is not Successful")
                    val exception = task.exception
                    // FirebaseAuthException failures get a specific alert. Any other failure
                    // shows the generic unexpected-error message.
                    if (exception is FirebaseAuthException) {
                        // Only FirebaseAuthException carries an errorCode that alertUser can map
                        // to a specific message.
                        alertUser(exception)
                    } else {
                        val errorTitle = getString(R.string.error_login_title)
                        showError(errorTitle, getString(R.string.unexpected_error))
                    }
                }
            }
    }


    /**
     * Unverified accounts get a grace period of 24 hours, which is 86,400,000 ms. An account
     * created 3,600,000 ms ago is let in, while one created 90,000,000 ms ago is signed out and
     * shown the alert. Without metadata, the alert is shown and the user stays signed in.
     */
    private fun checkIfEmailVerificationNeeded(currentFirebaseUser: FirebaseUser, email: String) {
        val creationTimestamp = currentFirebaseUser.metadata?.creationTimestamp ?: run {
            showAlertEmailNotVerified(email)
            return
        }

        if (System.currentTimeMillis() - creationTimestamp <= 86400000) {
            // the user was created within the last 24 hours
            successfulLogin()
        } else {
            try {
                // The user is passed to the alert explicitly, because after this sign-out
                // FirebaseAuth's current user is null and could no longer send the verification
                // email.
                Firebase.auth.signOut()
            } catch (signOutErr: Exception) {
                println("signOutErr is $signOutErr")
            }
            showAlertEmailNotVerified(email, currentFirebaseUser)
        }
    }


    /**
     * The default argument is evaluated at each call. Callers that pass no user get whoever is
     * signed in at that moment; if that is null, OK only closes the dialog.
     */
    private fun showAlertEmailNotVerified(email: String, currentUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser) {
        val alertTitle = getString(R.string.alert_login_account_unverified_title)
        val alertMessage = getString(R.string.alert_login_account_unverified_message)
        val cancel = getString(R.string.cancel)
        val ok = getString(R.string.ok)

        val alertDialog = AlertDialog.Builder(this)
            .setTitle(alertTitle)
            .setMessage("$alertMessage $email?")
            .setPositiveButton(ok) { dialog, which ->
                dialog.dismiss()
                // The verification email is sent without observing whether the send succeeds.
                currentUser?.sendEmailVerification()
            }
            .setNegativeButton(cancel) { dialog, which ->
                dialog.dismiss()
            }
            .create()

        alertDialog.setOnShowListener {
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.DKGRAY)

            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).isAllCaps = false
        }

        alertDialog.show()
    }



    /**
     * Maps a Firebase errorCode to a titled message, with the else branch catching any unlisted
     * code. The unverified case reads the text as typed in usernameInput, which is the username
     * when the user signed in by username.
     */
    fun alertUser(exception: FirebaseAuthException) {
        when (exception.errorCode) {
            "ERROR_USER_NOT_FOUND" -> {
                Log.d("AuthError", "The user account was not found.")
                val errorTitle = getString(R.string.error_login_title)
                val errorMessage = getString(R.string.ERROR_USER_NOT_FOUND)
                showError(errorTitle, errorMessage)
            }
            "ERROR_USER_DISABLED" -> {
                Log.d("AuthError", "The user’s account is disabled on the server.")
                val errorTitle = getString(R.string.error_login_title)
                val errorMessage = getString(R.string.ERROR_USER_DISABLED)
                showError(errorTitle, errorMessage)
            }
            "ERROR_WRONG_PASSWORD" -> {
                Log.d("AuthError", "Incorrect password provided.")
                val errorTitle = getString(R.string.error_login_title)
                val errorMessage = getString(R.string.ERROR_WRONG_PASSWORD)
                showError(errorTitle, errorMessage)
            }
            "ERROR_UNVERIFIED_EMAIL" -> {
                Log.d("AuthError", "The email needs to be verified.")
                // This branch shows the verification prompt instead of an error, letting the user
                // resend the email.
                showAlertEmailNotVerified(usernameInput.text.toString())
            }
            "ERROR_INVALID_EMAIL" -> {
                Log.d("AuthError", "The email is invalid.")
                val errorTitle = getString(R.string.invalid_email_title)
                val errorMessage = getString(R.string.invalid_email_message)
                showError(errorTitle, errorMessage)
            }
            "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL" -> {
                Log.d("AuthError", "0- Indicates account linking is required.")

                val errorTitle = getString(R.string.error_login_linking_required_title)
                val errorMessage = getString(R.string.error_login_linking_required_message)
                showError(errorTitle, errorMessage)
            }
            else -> {
                // handle other authentication errors
                Log.d("AuthError", "Unknown error occurred.")

                val errorTitle = getString(R.string.error_login_title)
                val errorMessage = getString(R.string.unexpected_error)
                showError(errorTitle, errorMessage)
            }
        }
    }

    /**
     * The only button, labelled with ok from setupStrings, has no handler, so tapping it just
     * closes the dialog.
     */
    private fun showError(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(ok, null)
            .create()

        builder.setOnShowListener {
            val dialogButton = builder.getButton(AlertDialog.BUTTON_POSITIVE)
            val dialogButtonCancel = builder.getButton(AlertDialog.BUTTON_NEGATIVE)
            dialogButton.setTextColor(Color.DKGRAY)
            dialogButtonCancel.setTextColor(Color.DKGRAY)
        }

        builder.show()
    }

    /**
     * Finishes this activity after the default back handling runs.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * This and the remaining lifecycle overrides only call through to super and log under
     * loginActivityTag.
     */
    override fun onStart() {
        super.onStart()
        Log.d(loginActivityTag, "$loginActivityTag: on: inside onStart")
    }

    override fun onResume() {
        super.onResume()
        Log.d(loginActivityTag, "$loginActivityTag: on: inside onResume")
    }

    override fun onPause() {
        super.onPause()
        Log.d(loginActivityTag, "$loginActivityTag: on: inside onPause")
    }

    override fun onStop() {
        super.onStop()
        Log.d(loginActivityTag, "$loginActivityTag: on: inside onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(loginActivityTag, "$loginActivityTag: on: inside onDestroy")
    }

    override fun onRestart() {
        super.onRestart()
        Log.d(loginActivityTag, "$loginActivityTag: on: inside onRestart")
    }
}
