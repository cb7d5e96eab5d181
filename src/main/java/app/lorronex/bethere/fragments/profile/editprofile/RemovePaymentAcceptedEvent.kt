package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

/**
 * Removes the current user's payment accepted events from database
 *
 * @param dbReference Firebase database reference
 * @param currentUserID Current user ID
 */
suspend fun removePaymentAcceptedEvent(
    dbReference: DatabaseReference,
    currentUserID: String
) {
    // Removes all accepted payment events for this ID together; callers must handle the exception
    // await throws.
    dbReference
        .child("payment-accepted-events")
        .child(currentUserID)
        .removeValue()
        .await()
}
