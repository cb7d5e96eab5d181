package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

/**
 * Deletes the business-posts node for one event, including all children.
 */
suspend fun removeBusinessPosts(dbReference: DatabaseReference, eventID: String){
    val businessPost = dbReference
        .child("business-posts")
        .child(eventID)
        .removeValue()
        .await()
}
