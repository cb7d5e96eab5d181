package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

/**
 * Deletes this event's business-posts-geo entry; await throws if removal fails.
 */
suspend fun removeBusinessPostsGeo(dbReference: DatabaseReference, eventID: String){
    val removeBusinessPostPublic = dbReference
        .child("business-posts-geo")
        .child(eventID)
        .removeValue()
        .await()
}
