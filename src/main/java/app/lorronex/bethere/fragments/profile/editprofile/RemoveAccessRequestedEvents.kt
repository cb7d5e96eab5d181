/*
 * Deletes every access-requested-events entry stored under one user ID; a failed delete surfaces
 * as an exception from await.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeAccessRequestedEvents(dbReference : DatabaseReference, currentUserID : String){
    //remove the access requested events
    dbReference.child("access-requested-events")
        .child(currentUserID)
        .removeValue()
        .await()
}
