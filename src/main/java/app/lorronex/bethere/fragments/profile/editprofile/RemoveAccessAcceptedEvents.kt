/*
 * Deletes the whole access-accepted-events node for one user, suspending until the database
 * confirms the removal.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeAccessAcceptedEvents(dbReference : DatabaseReference, currentUserID : String){
    dbReference.child("access-accepted-events")
        .child(currentUserID)
        .removeValue()
        .await()
}
