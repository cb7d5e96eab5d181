/*
 * Runs as the success callback after the post is written to 'business-posts', and spreads it to
 * the other database locations. It writes the post map under the event key in
 * 'business-posts-public'. It records the key with its timestamp under the current user's uid in
 * 'business-post-ids'. When both street coordinates are set, it stores them in
 * 'business-posts-geo' through GeoFire. These writes are started but not awaited, so the local
 * Event is built, added to the shared events list and passed to the activity's finishAfterPosting
 * before any of them completes. eventKey, currentUser and activity.cover must be non-null, or the
 * !! calls throw.
 */
package app.lorronex.bethere.activities.createevent

import android.util.Log

import app.lorronex.bethere.currentUser
import app.lorronex.bethere.events
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User

import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase

import java.util.HashMap

internal class BusinessPostSaver(
    private val eventKey: String?,
    private val post: HashMap<String, Any>,
    private val timestamp: Long,
    private val activity: CreateEventPreviewActivity,
) : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
        Log.d("CEPreviewActivity", "Successfully saved post to 'business-posts'")

        // Save the post to 'business-posts-public'
        val refInvited = FirebaseDatabase
            .getInstance()
            .reference
            .child("business-posts-public")
        refInvited
            .child(eventKey!!).updateChildren(post)
            .addOnSuccessListener { BusinessPostsPublicSavedLogger(it) }
            .addOnFailureListener { p0 ->
                Log.d(
                    "TAG",
                    "Failed to save post to 'business-posts-public'",
                    p0
                )
            }

        // Save the event's ID with its timestamp under the user's ID in 'business-post-ids'
        val dictionaryOfEventIDs = hashMapOf<String?, Any>(eventKey to timestamp)
        val refEventID = FirebaseDatabase
            .getInstance()
            .reference
            .child("business-post-ids")
        // updateChildren merges only this one key-to-timestamp entry, so ids already stored under
        // the same uid stay in place.
        refEventID
            .child(currentUser!!.uid).updateChildren(dictionaryOfEventIDs)
            .addOnSuccessListener { InvitedUsersDictionarySavedLogger(it) }
            .addOnFailureListener {
                Log.d(
                    "CEPreviewActivity",
                    "Failed to save usersToInviteDictionary to 'invited-users'"
                )
            }

        // Save location to geo
        if (activity.streetLatitude != null && activity.streetLongitude != null) {
            val ref = FirebaseDatabase.getInstance().reference
            val geoFire = GeoFire(ref.child("business-posts-geo"))

            // Both coordinates were checked for null just above. The callback only logs, so a
            // failed geo write does not stop the finish below.
            geoFire.setLocation(
                eventKey,
                GeoLocation(activity.streetLatitude!!, activity.streetLongitude!!)
            ) { key: String?, error: DatabaseError? ->
                if (error != null) {
                    Log.d("GeoFire", "Failed to save location to GeoFire: $error")
                } else {
                    Log.d("GeoFire", "Location saved successfully to GeoFire")
                }
            }
        }

        val listOfInvitedEventUsers = arrayListOf<User>()
        val listOfGoingEventUsers = arrayListOf<User>()
        // In the local Event, the creator is the only going user and the invited list starts
        // empty.
        listOfGoingEventUsers.add(currentUser!!)

        // Do the wrap-up of saving things
        val ev = Event(
            eventKey,
            listOfGoingEventUsers,
            listOfInvitedEventUsers,
            activity.cover!!,
            post
        )

        // Record the post straight into events
        events.add(ev)

        // Finish this activity
        activity.finishAfterPosting(ev)
    }
}
