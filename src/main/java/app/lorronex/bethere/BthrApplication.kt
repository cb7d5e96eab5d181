/*
 * Sets up the process when the app starts. It initializes Firebase and the Unsplash photo picker,
 * registers the notification channel that pushed messages are posted to, then asks Firebase
 * Messaging for this device's token and passes it to storeTokenInDatabase. That function writes
 * the token under the signed-in user's record in the Realtime Database, using the token as the key
 * and the write time in milliseconds as the value. The messaging service calls the same function
 * whenever a new token is issued.
 */
package app.lorronex.bethere

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.messaging.FirebaseMessaging
import com.unsplash.pickerandroid.photopicker.UnsplashPhotoPicker

open class BthrApplication: Application() {

    override fun onCreate() {
        Log.d("BthrApplication", "on create in BthrApplication")
        super.onCreate()
        FirebaseApp.initializeApp(this)
        UnsplashPhotoPicker.init(
            this,
            "YOUR_UNSPLASH_ACCESS_KEY",
            "YOUR_UNSPLASH_SECRET_KEY"
        )

        // Create Notification Channel
        val name = getString(R.string.push_notifications_channel)
        val descriptionText = getString(R.string.push_notifications_channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // This channel ID must equal the one NotificationCompat.Builder uses in
        // FirebaseMessagingService. Creating a channel whose ID already exists updates it rather
        // than adding a second one.
        val channel = NotificationChannel("push_notifications_channel_id", name, importance).apply {
            description = descriptionText
        }
        val notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        // Get current device token
        FirebaseMessaging.getInstance().token.addOnCompleteListener{ task ->
            if (!task.isSuccessful) {
                // On failure nothing is stored; the token is fetched again on the next start or
                // delivered through onNewToken.
                Log.d("BthrApplication", "Fetching FCM registration token failed", task.exception)
                return@addOnCompleteListener
            }
            val fcmToken: String = task.result
            Log.w("BthrApplication", "fcmToken is $fcmToken")
            storeTokenInDatabase(fcmToken)
        }
    }

}

/**
 * Top-level so both the Application and the messaging service can call it. A null token or no
 * signed-in user returns without writing, so a token fetched before sign-in is not stored by this
 * path.
 */
fun storeTokenInDatabase(token: String?) {
    Log.d("storeTokenInDatabase", "token is $token")
    if (token == null) {
        return
    }
    // The timestamp is taken before the asynchronous read, so it records when the store was
    // requested, not when the write landed.
    val tokenValue = System.currentTimeMillis()
    val curUser = FirebaseAuth.getInstance().currentUser
    val curUserID = curUser?.uid
    if (curUserID != null) {
        val userRef = FirebaseDatabase.getInstance().getReference("users").child(curUserID)
        userRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Writes only when users/<uid> already exists, so a token never creates a bare
                // user node. Storing the same token again overwrites its timestamp rather than
                // adding a second entry.
                if (dataSnapshot.exists()) {
                    val userTokenRef = userRef.child("fcmTokens").child(token)
                    userTokenRef.setValue(tokenValue)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("storeTokenInDatabase", "Failed to check if user exists:", databaseError.toException())
            }
        })
    }

}
