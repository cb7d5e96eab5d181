/*
 * Removes the business-posts-public node for one event ID and returns only after the removal task
 * completes.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeBusinessPostsPublic(dbReference: DatabaseReference, eventID : String){
    dbReference.child("business-posts-public")
        .child(eventID)
        .removeValue()
        .await()
}
