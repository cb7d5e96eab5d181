/*
 * Deletes the user-posts child keyed by the eventID argument, suspending the coroutine until the
 * write completes.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeUserPosts(dbReference : DatabaseReference, eventID : String){
    dbReference.child("user-posts")
        .child(eventID)
        .removeValue()
        .await()
}
