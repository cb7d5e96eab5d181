/*
 * Drives the sign-in screen end to end under Robolectric, for e-mail, username, Google and
 * Facebook sign-in and the forgotten-password and unverified-account paths. Each test launches the
 * app with nobody signed in and types credentials, or answers the Google and Facebook SDK requests
 * by feeding results into the shadowed activity. launch records the MainActivity that AppHost
 * created, so a finished LoginActivity's result can be handed back to it with AppHost.result,
 * after which the test waits for currentUser to match the fixture uid. logIn waits until the
 * screen finishes or shows a non-progress dialog, so the assertions that follow see a settled
 * state.
 */
package app.lorronex.bethere.activities.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.activities.onboarding.NameActivity
import app.lorronex.bethere.activities.onboarding.UsernameActivity
import app.lorronex.bethere.activities.onboarding.chooseUsername
import app.lorronex.bethere.activities.onboarding.fillPersonProfile
import app.lorronex.bethere.activities.onboarding.dialogMessage
import app.lorronex.bethere.activities.onboarding.dialogTitle
import app.lorronex.bethere.activities.onboarding.latestDialog
import app.lorronex.bethere.activities.onboarding.mails
import app.lorronex.bethere.activities.onboarding.read
import app.lorronex.bethere.activities.onboarding.tap
import app.lorronex.bethere.activities.onboarding.tapDialog
import app.lorronex.bethere.activities.onboarding.type
import app.lorronex.bethere.currentUser
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Runs before every test; each test then creates its own accounts through Fixtures.user.
     */
    @Before fun setUp() = Fixtures.reset()

    /**
     * Set only by launch, and lateinit, so any test that hands a result to it must have called
     * launch first.
     */
    private lateinit var main: MainActivity

    /** The app's start with nobody signed in: MainActivity, which opens LoginActivity. */
    private fun launch(): Activity {
        // n is the controller count before launching, so controllers[n] is the first controller
        // this launch adds; the cast throws if that one isn't a MainActivity.
        val n = AppHost.controllers.size
        return AppHost.launch().also { main = AppHost.controllers[n].get() as MainActivity }
    }

    private fun logIn(login: Activity, usernameOrEmail: String, password: String) {
        login.type(R.id.username_editText_LoginActivity, usernameOrEmail)
        login.type(R.id.password_editText_LoginActivity, password)
        login.findViewById<View>(R.id.login_button_LoginActivity).performClick()
        // Ends the wait when LoginActivity finishes on success, or when a dialog shows whose title
        // isn't the login progress title. The progress dialog alone must not end it, because it is
        // up before any answer arrives. The Boolean from idleUntil is ignored here, so on a
        // timeout the caller's assertions report the state.
        AppHost.idleUntil { login.isFinishing || latestDialog()?.isShowing == true && dialogTitle() != login.getString(R.string.progress_dialog_login_title) }
    }

    /** The Google account chooser's answer, as the SDK hands it back (the stand-in reads the ID token as the e-mail). */
    private fun googleAccount(email: String) = GoogleSignInAccount.zab(
        """{"id":"g-$email","tokenId":"$email","email":"$email","expirationTime":"${System.currentTimeMillis() / 1000 + 3600}",
           "grantedScopes":["email","profile"],"obfuscatedIdentifier":"o-$email"}""")!!

    /** The Facebook login screen's answer for [email], as FacebookActivity hands it back to LoginManager. */
    private fun facebookLogIn(login: Activity, email: String) {
        // The click makes the SDK start its login screen for a result, and idling lets that start
        // reach the shadow before it is queried.
        login.findViewById<View>(R.id.facebook_login_linearLayout).performClick()
        AppHost.idle()
        // Robolectric keeps for-result starts and plain starts in separate queues, so both are
        // taken. That leaves later peekNextStartedActivity checks seeing only screens the app
        // itself starts afterwards.
        val started = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).nextStartedActivity // FacebookActivity's screen is the SDK's part: answered below
        // The SDK's LoginClient.Request rides in the started intent; reading it back lets the
        // token carry exactly the permissions requested, and createTokenResult ties the answer to
        // that request.
        @Suppress("DEPRECATION") val request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!
            .getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        // The token string is the e-mail itself and the user id is fb- plus the e-mail, so each
        // address gives its own predictable Facebook identity; declined permissions and the dates
        // are left null.
        val token = AccessToken(email, FacebookSdk.getApplicationId(), "fb-$email", request.permissions, null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        val result = Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token))
        // Delivers RESULT_OK against the intent the SDK started, as if its screen had answered,
        // and idles so the app's handling of the login runs.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, result)
        AppHost.idle()
    }

    @Test
    fun logInWithEmail() {
        // signIn = false creates the account without leaving it signed in, so the app opens at the
        // login screen.
        val uid = Fixtures.user("ana", signIn = false)
        val login = launch()
        logIn(login, "ana@example.com", "secret123")
        assertTrue(login.isFinishing)
        // Hands the finished login screen's result to main; the uid wait then confirms the app
        // signed in the fixture's user, and a visible nav_view shows the main screen's signed-in
        // layout.
        AppHost.result(login, main)
        assertTrue(AppHost.idleUntil { currentUser?.uid == uid })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.nav_view).visibility)
    }

    @Test
    fun logInWithUsername() {
        val uid = Fixtures.user("ana", signIn = false)
        val login = launch()
        // A bare username is expected to reach the same account as its e-mail.
        logIn(login, "ana", "secret123")
        AppHost.result(login, main)
        assertTrue(AppHost.idleUntil { currentUser?.uid == uid })
    }

    @Test
    fun logInWithAnEmailWhoseTopLevelDomainIsLong() {
        // A top-level domain longer than two or three letters must still pass the app's e-mail
        // check.
        val uid = Fixtures.user("ana", email = "ana@example.company", signIn = false)
        val login = launch()
        logIn(login, "ana@example.company", "secret123")
        // dialogMessage() is the failure message, so a refusal reports the text the app showed.
        assertTrue(dialogMessage(), login.isFinishing)
        AppHost.result(login, main)
        assertTrue(AppHost.idleUntil { currentUser?.uid == uid })
    }

    @Test
    fun loginShowsTheAppsMessages() {
        Fixtures.user("ana", signIn = false)
        val login = launch()
        // With both fields empty the app answers with a toast, not a dialog.
        login.findViewById<View>(R.id.login_button_LoginActivity).performClick()
        assertEquals(login.getString(R.string.toast_no_email_password_error), ShadowToast.getTextOfLatestToast())
        // Each pair is an input tried with a wrong password and the dialog text expected: a known
        // e-mail or username gives wrong password, an unknown e-mail gives user-not-found, and an
        // unknown username or one with a hyphen gives invalid_username.
        for ((input, message) in listOf("ana@example.com" to R.string.ERROR_WRONG_PASSWORD, "ana" to R.string.ERROR_WRONG_PASSWORD,
                "zoe@example.com" to R.string.ERROR_USER_NOT_FOUND, "zoe" to R.string.invalid_username, "a-na" to R.string.invalid_username)) {
            logIn(login, input, "wrong-password")
            assertEquals(input, login.getString(message), dialogMessage())
            // Dismissing matters: a still-showing error dialog would satisfy the next logIn wait
            // at once, before the new answer arrives.
            latestDialog()!!.dismiss()
        }
        // Facebook with an e-mail that already has a password account: the app asks to link instead
        facebookLogIn(login, "ana@example.com")
        assertTrue(AppHost.idleUntil { latestDialog()?.isShowing == true && dialogTitle() != null })
        // The title is the account-linking string formatted with the name of the sign-in method
        // the e-mail already has.
        assertEquals(login.getString(R.string.accountLinkingRequiredAlertTitle, login.getString(R.string.email_password)), dialogTitle())
        assertFalse(login.isFinishing)
        // Checked on FirebaseAuth itself: the Facebook credential must not leave anyone signed in
        // while linking is pending.
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun forgotPasswordSendsTheResetMail() {
        Fixtures.user("ana", signIn = false)
        // Outbox count before the request; comparing with it rather than with zero keeps the check
        // right if earlier mails are still in the folder.
        val before = mails("password-reset", "ana@example.com")
        // tap returns whatever screen the click opened.
        val forgot = launch().tap(R.id.forgot_password_button_LoginActivity)
        assertTrue(forgot is ForgotPasswordActivity)
        forgot.type(R.id.username_editText_ForgotPasswordActivity, "ana")
        forgot.findViewById<View>(R.id.resetPassword_button_ForgotPasswordActivity).performClick()
        assertTrue(AppHost.idleUntil { dialogTitle() == forgot.getString(R.string.check_email_alert_title) })
        assertEquals(before + 1, mails("password-reset", "ana@example.com"))
        // Confirming the check-your-mail alert closes the screen.
        forgot.tapDialog()
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun unverifiedEmailHasADayOfGraceThenTheMailIsResent() {
        // Without signIn = false the fixture user stays signed in, which is what lets
        // FirebaseAuth.currentUser be read just below.
        val uid = Fixtures.user("olga")
        // the account as the e-mail sign-up leaves it (not verified), created 25 hours ago
        val account = FirebaseAuth.getInstance().currentUser!!
        // Writes fields of the FirebaseUser object by reflection; 25 hours is past the one-day
        // grace the test name gives.
        fun set(field: String, value: Any) = FirebaseUser::class.java.getDeclaredField(field).apply { isAccessible = true }.set(account, value)
        set("verified", false)
        set("creationTimestamp", System.currentTimeMillis() - 25 * 3600_000L)

        // Launching leaves nobody signed in, as the next two assertions check, so the unverified
        // account must sign in again.
        val login = launch()
        assertTrue(login is LoginActivity)
        assertNull(FirebaseAuth.getInstance().currentUser)
        val before = mails("verify-email", "olga@example.com")
        logIn(login, "olga", "secret123")
        // Past the grace period the sign-in stops at a dialog asking whether to resend to the
        // address shown, with the user signed out again.
        assertEquals(login.getString(R.string.alert_login_account_unverified_message) + " olga@example.com?", dialogMessage())
        assertNull(FirebaseAuth.getInstance().currentUser)
        // Confirming the dialog resends the verification mail and keeps the login screen open.
        login.tapDialog()
        assertTrue(AppHost.idleUntil { mails("verify-email", "olga@example.com") == before + 1 })
        assertFalse(login.isFinishing)

        set("creationTimestamp", System.currentTimeMillis() - 23 * 3600_000L)
        // With the creation time moved to 23 hours ago, still inside the day, the same unverified
        // account signs in normally.
        logIn(login, "olga", "secret123")
        assertTrue(login.isFinishing)
        AppHost.result(login, main)
        assertTrue(AppHost.idleUntil { currentUser?.uid == uid })
    }

    @Test
    fun firstGoogleLoginCompletesTheProfile() {
        val login = launch()
        // The click starts Google's chooser for a result; idling lets that start reach the shadow.
        login.findViewById<View>(R.id.google_login_button_LinearLayout).performClick()
        AppHost.idle()
        // The answer carries the account under the googleSignInAccount extra.
        val data = Intent().putExtra("googleSignInAccount", googleAccount("lia@gmail.com"))
        val chooser = shadowOf(login).nextStartedActivityForResult
        // As with Facebook, both start queues are drained; the plain one must name
        // SignInHubActivity.
        assertTrue(shadowOf(login).nextStartedActivity.component!!.className.endsWith("SignInHubActivity"))
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK, data)
        // Waits for the app to start its next screen, then follow moves to it.
        assertTrue(AppHost.idleUntil { shadowOf(login).peekNextStartedActivity() != null })
        val name = AppHost.follow(login)
        assertTrue(name is NameActivity)
        // A first Google sign-in opens NameActivity with no back button and the name prefilled
        // with the e-mail's local part.
        assertEquals(View.GONE, name.findViewById<View>(R.id.back_button_NameActivity).visibility)
        assertEquals("lia", name.findViewById<EditText>(R.id.name_editText_NameActivity).text.toString())
        name.type(R.id.name_editText_NameActivity, "Lia Gomez")

        // The next tap on NameActivity opens BirthdayActivity, which fillPersonProfile takes on to
        // UsernameActivity.
        val username = fillPersonProfile(name.tap(R.id.next_button_NameActivity))
        assertTrue(username is UsernameActivity)
        // For a Google account the username screen is the last step: its button reads create
        // account and the terms text shows, as the next tap leads straight to MainActivity.
        assertEquals(username.getString(R.string.create_account), username.findViewById<Button>(R.id.next_button_UsernameActivity).text)
        assertEquals(View.VISIBLE, username.findViewById<TextView>(R.id.terms_textView_UsernameActivity).visibility)
        assertTrue(chooseUsername(username, "lia_g"))
        username.findViewById<View>(R.id.next_button_UsernameActivity).performClick()
        // uid is read from FirebaseAuth right after the click; the app's currentUser is then
        // awaited to match it.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertTrue(AppHost.idleUntil { shadowOf(username).peekNextStartedActivity() != null })
        assertTrue(AppHost.follow(username) is MainActivity)
        assertTrue(AppHost.idleUntil { currentUser?.uid == uid })
        // The user record comes back as a plain map; five of its fields are compared in order, and
        // the username-emails index must map the chosen username to the Google e-mail.
        @Suppress("UNCHECKED_CAST") val user = read("users/$uid") as Map<String, Any?>
        assertEquals(listOf("lia_g", "Lia Gomez", "lia@gmail.com", "Person", "Woman"),
            listOf(user["username"], user["name"], user["email"], user["accountType"], user["genderType"]))
        assertEquals("lia@gmail.com", read("username-emails/lia_g"))
    }

    @Test
    fun facebookLogin() {
        val login = launch()
        facebookLogIn(login, "bo@example.com")
        assertTrue(AppHost.idleUntil { shadowOf(login).peekNextStartedActivity() != null })
        val name = AppHost.follow(login)
        assertTrue(name is NameActivity)
        // The name is prefilled from the e-mail's local part, and facebook.com as the only
        // provider shows no password account was linked.
        assertEquals("bo", name.findViewById<EditText>(R.id.name_editText_NameActivity).text.toString())
        assertEquals(listOf("facebook.com"), FirebaseAuth.getInstance().currentUser!!.providerData.map { it.providerId })
    }
}
