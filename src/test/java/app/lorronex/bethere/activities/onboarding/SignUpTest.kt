/*
 * Holds the screen helpers shared by the sign-up and login tests, and the sign-up tests
 * themselves. The helpers act on a running activity and, after each tap, idle the looper and ask
 * AppHost.follow for whatever screen came next, so calls chain from one wizard step to the
 * following one; the dialog helpers read the newest AlertDialog through Robolectric's shadow. read
 * and mails check outcomes outside the UI: the database value at a path, and a count of JSON files
 * in an outbox folder. The tests walk the e-mail wizard for people and businesses, checking each
 * screen's validation and the user record written at the end.
 */
package app.lorronex.bethere.activities.onboarding

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.AppHost
import app.lorronex.bethere.Fixtures
import app.lorronex.bethere.MainActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// What a user does on these screens, shared by the sign-up tests here and in activities/login.
internal fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/**
 * Clicks, lets queued work run, then returns AppHost.follow(this): the newly started screen, or
 * this same activity when the tap started nothing, as the === checks below rely on.
 */
internal fun Activity.tap(id: Int): Activity {
    findViewById<View>(id).performClick()
    AppHost.idle()
    return AppHost.follow(this)
}

/**
 * Null when no dialog has been shown.
 */
internal fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
internal fun dialogTitle() = latestDialog()?.let { shadowOf(it).title?.toString() }
/**
 * Title and message come from the shadow and are null when the dialog has none or there is no
 * dialog.
 */
internal fun dialogMessage() = latestDialog()?.let { shadowOf(it).message?.toString() }

/**
 * Defaults to the positive button; the !! throws if no dialog was shown.
 */
internal fun Activity.tapDialog(which: Int = DialogInterface.BUTTON_POSITIVE): Activity {
    latestDialog()!!.getButton(which).performClick()
    AppHost.idle()
    return AppHost.follow(this)
}

/**
 * get() completes asynchronously, so the looper is idled until the task is done; task.result
 * throws if it never completes or fails.
 */
internal fun read(path: String): Any? {
    val task = FirebaseDatabase.getInstance().getReference(path).get()
    AppHost.idleUntil { task.isComplete }
    return task.result.value
}

/** The mails the Auth stand-in has sent to [email] so far (its outbox folder). */
internal fun mails(type: String, email: String): Int =
    File(System.getProperty("bthr.outbox.dir") ?: File(System.getProperty("java.io.tmpdir"), "bthr-outbox").path)
        .listFiles().orEmpty().count { it.name.endsWith("-$type.json") && it.readText().contains("\"$email\"") }

/** Birthday → ProfilePhoto (no photo) → Gender → Interests, as a person fills them in; returns UsernameActivity. */
internal fun fillPersonProfile(birthday: Activity): Activity {
    // Day, month and year are separate text fields; 14 March 1996 is a real date of someone well
    // over the age limit that the sign-up test checks.
    birthday.type(R.id.day_editText_BirthdayActivity, "14")
    birthday.type(R.id.month_editText_BirthdayActivity, "03")
    birthday.type(R.id.year_editText_BirthdayActivity, "1996")
    // ProfilePhoto is passed with next alone, so no photo is set.
    val gender = birthday.tap(R.id.next_button_BirthdayActivity).tap(R.id.next_button_ProfilePhotoActivity)
    gender.findViewById<View>(R.id.woman_linearLayout_GenderActivity).performClick()
    // The cast fails at once if the gender step leads anywhere but InterestsActivity.
    val interests = gender.tap(R.id.next_button_GenderActivity) as InterestsActivity
    // Positions 1 to 3 are the first three cells after the header at 0; three are picked because
    // the sign-up test shows next stays disabled after two.
    pickInterests(interests, 1, 2, 3)
    return interests.tap(R.id.next_button_InterestsActivity)
}

/** Taps the interest cells at these adapter positions (0 is the first category's header). */
internal fun pickInterests(interests: Activity, vararg positions: Int) {
    val list = interests.findViewById<RecyclerView>(R.id.interests_recyclerView_InterestsActivity)
    positions.forEach {
        list.scrollToPosition(it)
        // Idling 50 ms lets the RecyclerView lay out the scrolled-to cell;
        // findViewHolderForAdapterPosition is null for a position not laid out, and the !! then
        // throws.
        AppHost.idle(50)
        list.findViewHolderForAdapterPosition(it)!!.itemView.performClick()
    }
}

/** Types a username on UsernameActivity and waits for its 1 s look-up; true when it was accepted. */
internal fun chooseUsername(activity: Activity, username: String): Boolean {
    activity.type(R.id.username_editText_UsernameActivity, username)
    val next = activity.findViewById<Button>(R.id.next_button_UsernameActivity)
    val error = activity.findViewById<View>(R.id.error_textView_UsernameActivity)
    // Ends on either outcome of the look-up: next enabled means accepted, the error view visible
    // means refused; on a timeout next is still disabled, so the result is false.
    AppHost.idleUntil { next.isEnabled || error.visibility == View.VISIBLE }
    return next.isEnabled
}

/** From the start to the e-mail sign-up's PasswordActivity for a person. */
internal fun signUpToPassword(username: String, email: String): Activity {
    // From LoginActivity, the sign-up link and then AccountType's next, with business not chosen,
    // lead to NameActivity.
    val name = AppHost.launch().tap(R.id.signup_LoginActivity).tap(R.id.next_button_AccountTypeActivity)
    // The display name is the username with its first letter upper-cased, so abc becomes Abc.
    name.type(R.id.name_editText_NameActivity, username.replaceFirstChar { it.uppercase() })
    val usernameScreen = fillPersonProfile(name.tap(R.id.next_button_NameActivity))
    assertTrue(chooseUsername(usernameScreen, username))
    val emailScreen = usernameScreen.tap(R.id.next_button_UsernameActivity)
    emailScreen.type(R.id.email_editText_EmailActivity, email)
    // EmailActivity's next shows a dialog whose positive button opens PasswordActivity.
    return emailScreen.tap(R.id.next_button_EmailActivity).tapDialog()
}

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    @Before fun setUp() = Fixtures.reset()

    private fun clickSpan(text: TextView, label: Int): Activity {
        // Finds the span under the label's first character: indexOf gives where the label starts,
        // and single() demands exactly one ClickableSpan there.
        val spanned = text.text as Spanned
        val start = spanned.toString().indexOf(text.context.getString(label))
        // onClick is called directly, as a touch on that text would.
        spanned.getSpans(start, start + 1, ClickableSpan::class.java).single().onClick(text)
        AppHost.idle()
        // The TextView's context is its activity, so follow finds the screen the span opened.
        return AppHost.follow(text.context as Activity)
    }

    @Test
    fun emailSignUpWizardEndsSignedInWithTheUserWritten() {
        // An existing account that owns the username taken, so the username check later has one to
        // refuse.
        Fixtures.user("taken", signIn = false)
        val accountType = AppHost.launch().tap(R.id.signup_LoginActivity)
        assertTrue(accountType is AccountTypeActivity)
        val name = accountType.tap(R.id.next_button_AccountTypeActivity)
        name.type(R.id.name_editText_NameActivity, "Maria Paz")
        val birthday = name.tap(R.id.next_button_NameActivity)

        // a date that doesn't exist, then someone under 16, then a right one
        birthday.type(R.id.day_editText_BirthdayActivity, "31")
        // 31 February doesn't exist, so the error text appears under the date fields.
        birthday.type(R.id.month_editText_BirthdayActivity, "02")
        birthday.type(R.id.year_editText_BirthdayActivity, "1996")
        assertEquals(birthday.getString(R.string.pleaseValidDate), birthday.findViewById<TextView>(R.id.error_textView_BirthdayActivity).text)
        birthday.type(R.id.day_editText_BirthdayActivity, "01")
        // 1 February 2020 is a real date but too young: a dialog appears instead of the inline
        // error.
        birthday.type(R.id.year_editText_BirthdayActivity, "2020")
        assertEquals(birthday.getString(R.string.sixteenOlder), dialogMessage())
        // next with the underage date keeps the same screen.
        assertTrue(birthday.tap(R.id.next_button_BirthdayActivity) === birthday)
        birthday.type(R.id.year_editText_BirthdayActivity, "1996")
        val photo = birthday.tap(R.id.next_button_BirthdayActivity) as ProfilePhotoActivity

        // a photo from the gallery
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val picture = File.createTempFile("face", ".png")
        // An 8×8 PNG in a temp file plays the chosen picture; its bytes are compared with the
        // uploaded image at the end.
        picture.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        photo.findViewById<View>(R.id.addphoto_textView_ProfilePhotoActivity).performClick()
        val pick = shadowOf(photo).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The pick is answered with the file's Uri, as the gallery would.
        shadowOf(photo).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val gender = photo.tap(R.id.next_button_ProfilePhotoActivity)

        // next with no gender chosen stays on the screen.
        assertTrue(gender.tap(R.id.next_button_GenderActivity) === gender)
        gender.findViewById<View>(R.id.man_linearLayout_GenderActivity).performClick()
        val interests = gender.tap(R.id.next_button_GenderActivity)
        pickInterests(interests, 1, 2)
        // Two interests leave next disabled; the third pick below enables it.
        assertFalse(interests.findViewById<Button>(R.id.next_button_InterestsActivity).isEnabled)
        pickInterests(interests, 3)
        val username = interests.tap(R.id.next_button_InterestsActivity)

        // The username already taken is refused; a free one is then accepted.
        assertFalse(chooseUsername(username, "taken"))
        assertTrue(chooseUsername(username, "maria_p"))
        val email = username.tap(R.id.next_button_UsernameActivity)
        // An address with no dot after the @ is refused: the screen stays and its error shows.
        email.type(R.id.email_editText_EmailActivity, "maria@example")
        assertTrue(email.tap(R.id.next_button_EmailActivity) === email)
        assertEquals(View.VISIBLE, email.findViewById<View>(R.id.error_textView_EmailActivity).visibility)
        email.type(R.id.email_editText_EmailActivity, "maria@example.com")
        val password = email.tap(R.id.next_button_EmailActivity).tapDialog()

        password.type(R.id.password_editText_PasswordActivity, "pw12345")
        // The confirmation differs by one character, so the error shows and no account is created.
        password.type(R.id.confirmPassword_editText_PasswordActivity, "pw1234")
        password.tap(R.id.createAccount_button_PasswordActivity)
        assertEquals(View.VISIBLE, password.findViewById<View>(R.id.error_textView_PasswordActivity).visibility)
        assertNull(FirebaseAuth.getInstance().currentUser)
        password.type(R.id.confirmPassword_editText_PasswordActivity, "pw12345")
        // Outbox count for this address before the account is created.
        val mailsBefore = mails("verify-email", "maria@example.com")
        password.findViewById<View>(R.id.createAccount_button_PasswordActivity).performClick()
        // Waits for the verify-your-email dialog that follows a successful creation.
        assertTrue(AppHost.idleUntil { latestDialog()?.isShowing == true && dialogTitle() == password.getString(R.string.password_verifyEmail_title) })
        val main = password.tapDialog()

        assertTrue(main is MainActivity)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertTrue(AppHost.idleUntil { currentUser?.uid == uid })
        // Exactly one verification mail was sent.
        assertEquals(mailsBefore + 1, mails("verify-email", "maria@example.com"))
        @Suppress("UNCHECKED_CAST") val user = read("users/$uid") as Map<String, Any?>
        // The record, minus fcmTokens and profileImageURL, must equal exactly these fields.
        // Numbers come back as Long, and the birth fields are the corrected values typed above
        // (day 01, month 02, year 1996); the three interests are the ones at positions 1 to 3.
        assertEquals(mapOf("uid" to uid, "username" to "maria_p", "name" to "Maria Paz", "email" to "maria@example.com",
            "accountType" to "Person", "operatingSystem" to "android", "birthDay" to 1L, "birthMonth" to 2L, "birthYear" to 1996L,
            "genderType" to "Man", "interests" to listOf("soccer", "tennis", "basketball")), user - "fcmTokens" - "profileImageURL")
        // One FCM token is stored for this device.
        assertEquals(1, (user["fcmTokens"] as Map<*, *>).size)
        // The stored image URL must serve the same bytes as the picked picture.
        assertTrue(URL(user["profileImageURL"] as String).readBytes().contentEquals(picture.readBytes()))
        // The username index maps the chosen username to the account's e-mail.
        assertEquals("maria@example.com", read("username-emails/maria_p"))
    }

    @Test
    fun businessAccountWithAnInviteCode() {
        // Seeds the codes table with one free code and one already used.
        FirebaseDatabase.getInstance().getReference("business-codes").setValue(mapOf("BAR2024" to "notTaken", "OLD1" to "taken"))
        val accountType = AppHost.launch().tap(R.id.dont_have_account_LoginActivity)
        accountType.findViewById<View>(R.id.businessContainer_AccountTypeActivity).performClick()
        val next = accountType.findViewById<Button>(R.id.next_button_AccountTypeActivity)
        // Choosing business disables next until a valid code is applied.
        assertFalse(next.isEnabled)
        accountType.type(R.id.businessCode_editText_AccountTypeActivity, "OLD1")
        accountType.tap(R.id.applyBusinessCode_button_AccountTypeActivity)
        // A code already marked taken is refused with the invalid-code toast.
        assertEquals(accountType.getString(R.string.toast_invalid_code), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertFalse(next.isEnabled)
        accountType.type(R.id.businessCode_editText_AccountTypeActivity, "BAR2024")
        accountType.tap(R.id.applyBusinessCode_button_AccountTypeActivity)
        assertEquals(accountType.getString(R.string.toast_valid_code), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        val name = accountType.tap(R.id.next_button_AccountTypeActivity)
        name.type(R.id.name_editText_NameActivity, "Bar Central")
        // A business skips birthday, gender and interests: the photo screen leads straight to the
        // username.
        val username = name.tap(R.id.next_button_NameActivity).tap(R.id.next_button_ProfilePhotoActivity)
        assertTrue(username is UsernameActivity)
        assertTrue(chooseUsername(username, "barcentral"))
        val email = username.tap(R.id.next_button_UsernameActivity)
        email.type(R.id.email_editText_EmailActivity, "bar@example.com")
        val password = email.tap(R.id.next_button_EmailActivity).tapDialog()
        password.type(R.id.password_editText_PasswordActivity, "pw12345")
        password.type(R.id.confirmPassword_editText_PasswordActivity, "pw12345")
        password.findViewById<View>(R.id.createAccount_button_PasswordActivity).performClick()
        assertTrue(AppHost.idleUntil { dialogTitle() == password.getString(R.string.password_verifyEmail_title) })
        assertTrue(password.tapDialog() is MainActivity)

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertTrue(AppHost.idleUntil { currentUser?.uid == uid })
        @Suppress("UNCHECKED_CAST") val user = read("users/$uid") as Map<String, Any?>
        assertEquals("Business", user["accountType"])
        // The record has only these seven keys: no birth date, gender, interests or photo URL.
        assertEquals(setOf("uid", "username", "name", "email", "accountType", "fcmTokens", "operatingSystem"), user.keys)
        // Awaited, as the code may be marked taken some time after the account appears.
        assertTrue(AppHost.idleUntil { read("business-codes/BAR2024") == "taken" })
    }

    @Test
    fun aBusinessCodeWithAPathCharacterIsRefusedAsInvalid() {
        val accountType = AppHost.launch().tap(R.id.dont_have_account_LoginActivity)
        accountType.findViewById<View>(R.id.businessContainer_AccountTypeActivity).performClick()
        // A dot can't appear in a Realtime Database key, so the code must be refused as invalid,
        // not looked up.
        accountType.type(R.id.businessCode_editText_AccountTypeActivity, "BAR.2024")
        accountType.tap(R.id.applyBusinessCode_button_AccountTypeActivity)
        assertEquals(accountType.getString(R.string.toast_invalid_code), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        assertFalse(accountType.findViewById<Button>(R.id.next_button_AccountTypeActivity).isEnabled)
        assertFalse(accountType.isFinishing)
    }

    @Test
    fun aRefusedPasswordCanBeFixedAndTheAccountCreated() {
        val password = signUpToPassword("lucia", "lucia@example.com")
        val create = password.findViewById<Button>(R.id.createAccount_button_PasswordActivity)
        // A three-character password is refused at creation: the toast starts with the sign-up
        // error, no user exists, and the button is usable again.
        password.type(R.id.password_editText_PasswordActivity, "pw1")
        password.type(R.id.confirmPassword_editText_PasswordActivity, "pw1")
        create.performClick()
        AppHost.idle()
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith(password.getString(R.string.toast_signup_error)))
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(create.isEnabled)
        // A longer matching password then creates the account.
        password.type(R.id.password_editText_PasswordActivity, "pw12345")
        password.type(R.id.confirmPassword_editText_PasswordActivity, "pw12345")
        create.performClick()
        assertTrue(AppHost.idleUntil { dialogTitle() == password.getString(R.string.password_verifyEmail_title) })
        assertTrue(password.tapDialog() is MainActivity)
    }

    @Test
    fun termsAndPrivacyPagesOpenFromTheSignUp() {
        val password = signUpToPassword("lucia", "lucia@example.com")
        val terms = password.findViewById<TextView>(R.id.terms_textView_PasswordActivity)
        // Each label's span must open WebViewActivity at its own page; back finishes it, so the
        // next label is clicked on the password screen again.
        for ((label, url) in listOf(R.string.terms_conditions to "https://app.example/terms-and-conditions",
                R.string.privacy_policy to "https://app.example/privacy-policy")) {
            val page = clickSpan(terms, label)
            assertTrue(page is WebViewActivity)
            val web = page.findViewById<WebView>(R.id.webview)
            assertEquals(url, shadowOf(web).lastLoadedUrl)
            page.tap(R.id.back_button_WebViewActivity)
            assertTrue(page.isFinishing)
        }
    }
}
