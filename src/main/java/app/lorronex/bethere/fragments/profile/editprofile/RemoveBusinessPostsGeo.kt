/*
 * Deletes the event's entry under business-posts-geo, waiting for the database write to complete
 * before returning.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeBusinessPostsGeo(dbReference: DatabaseReference, eventID : String){
    dbReference.child("business-posts-geo")
        .child(eventID)
        .removeValue()
        .await()
}
