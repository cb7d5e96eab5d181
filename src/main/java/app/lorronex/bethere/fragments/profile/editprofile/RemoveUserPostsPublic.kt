/*
 * Removes the user-posts-public child keyed by the eventID argument and waits for the database to
 * confirm it.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeUserPostsPublic(dbReference: DatabaseReference, eventID : String){
    dbReference.child("user-posts-public")
        .child(eventID)
        .removeValue()
        .await()
}
