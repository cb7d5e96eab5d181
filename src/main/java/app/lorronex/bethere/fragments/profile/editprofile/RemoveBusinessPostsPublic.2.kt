package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

/**
 * Removes this event's business-posts-public entry, suspending until the write finishes.
 */
suspend fun removeBusinessPostsPublic(dbReference: DatabaseReference, eventID: String){
    val removeBusinessPostPublic = dbReference
        .child("business-posts-public")
        .child(eventID)
        .removeValue()
        .await()
}
