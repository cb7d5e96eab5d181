package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

/**
 * Removes the current user's payment proof events from database
 *
 * @param dbReference Firebase database reference
 * @param currentUserID Current user ID
 */
suspend fun removePaymentProofEvent(
    dbReference: DatabaseReference,
    currentUserID: String
) {
    // Deletes every payment proof event under this user in one write; a failure surfaces as an
    // exception.
    dbReference
        .child("payment-proof-events")
        .child(currentUserID)
        .removeValue()
        .await()
}
