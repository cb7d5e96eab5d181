/*
 * Deletes the business-posts node keyed by one event ID, including all children beneath it, then
 * suspends until done.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeBusinessPosts(dbReference: DatabaseReference, eventID : String){
    dbReference.child("business-posts")
        .child(eventID)
        .removeValue()
        .await()
}
