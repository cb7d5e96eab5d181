package app.lorronex.bethere

import app.lorronex.bethere.managers.EventsGoingManager
import app.lorronex.bethere.managers.EventsHostingManager
import app.lorronex.bethere.managers.FollowersManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * What the tests start from: the stand-ins' state is per process, so each test empties it first; and the
 * accounts a test needs before it starts, written as the sign-up writes them (PasswordActivity).
 */
object Fixtures {
    fun reset() {
        newDevice()
        FirebaseAuth.getInstance().signOut()
        clearStatic("com.google.firebase.auth.FirebaseAuth", "ACCOUNTS")
        clearStatic("com.google.firebase.database.Tree", "REGISTRATIONS")
        FirebaseDatabase.getInstance().reference.removeValue()
        AppHost.idle(50)
    }

    /** The app on another device (or in the next test): what it keeps per process starts empty, its activities closed. */
    fun newDevice() {
        EventsHostingManager.scope = CoroutineScope(Dispatchers.Unconfined)
        EventsHostingManager.stopListening()
        EventsGoingManager.scope = CoroutineScope(Dispatchers.Unconfined)
        EventsGoingManager.stopListening()
        FollowersManager.scope = CoroutineScope(Dispatchers.Unconfined)
        FollowersManager.stopListening()
        AppHost.closeAll()
        events.clear()
    }

    private fun clearStatic(className: String, field: String) {
        val f = Class.forName(className).getDeclaredField(field)
        f.isAccessible = true
        (f.get(null) as? MutableCollection<*>)?.clear() ?: (f.get(null) as MutableMap<*, *>).clear()
    }

    /** A verified account and its users/<uid> and username-emails records; signed in when [signIn]. */
    fun user(
        username: String,
        email: String = "$username@example.com",
        password: String = "secret123",
        name: String = username.replaceFirstChar { it.uppercase() },
        accountType: AccountType = AccountType.Person,
        genderType: String = "Woman",
        signIn: Boolean = true,
    ): String {
        val auth = FirebaseAuth.getInstance()
        val created = auth.createUserWithEmailAndPassword(email, password)
        AppHost.idleUntil { created.isComplete }
        val uid = created.result!!.user!!.uid
        FirebaseAuth.markEmailVerified(email)
        val record = hashMapOf<String, Any?>(
            "uid" to uid, "username" to username, "name" to name, "email" to email,
            "accountType" to accountType.toString(), "operatingSystem" to "android",
        )
        if (accountType == AccountType.Person) {
            record += mapOf("birthDay" to 1, "birthMonth" to 1, "birthYear" to 1995,
                "interests" to mapOf("0" to "music"), "genderType" to genderType)
        }
        val db = FirebaseDatabase.getInstance().reference
        db.child("username-emails").updateChildren(mapOf(username to email))
        val written = db.child("users").updateChildren(mapOf(uid to record))
        AppHost.idleUntil { written.isComplete }
        if (!signIn) auth.signOut()
        return uid
    }
}
