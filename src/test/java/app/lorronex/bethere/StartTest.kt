/*
 * Checks that launching the app with nobody signed in lands on the login screen, and that the
 * screen has its username and password fields, its login and forgot-password buttons and the
 * Google sign-in row.
 */
package app.lorronex.bethere

import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import app.lorronex.bethere.activities.login.LoginActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherWithNobodySignedInShowsTheLoginScreen() {
        val shown = AppHost.launch()
        // The message carries the class that was actually shown, so a failure names the screen
        // that appeared instead of the login one.
        assertTrue("shown: ${shown.javaClass.name}", shown is LoginActivity)
        assertNotNull(shown.findViewById<EditText>(R.id.username_editText_LoginActivity))
        assertNotNull(shown.findViewById<EditText>(R.id.password_editText_LoginActivity))
        assertNotNull(shown.findViewById<Button>(R.id.login_button_LoginActivity))
        assertNotNull(shown.findViewById<Button>(R.id.forgot_password_button_LoginActivity))
        assertNotNull(shown.findViewById<LinearLayout>(R.id.google_login_button_LinearLayout))
    }
}
