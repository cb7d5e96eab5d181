/*
 * Deletes the payment-proof-users node for one event, including every user entry stored beneath
 * it.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removePaymentProofUsers(dbReference: DatabaseReference, eventID: String) {
    // Suspends until the database confirms the removal.
    dbReference.child("payment-proof-users").child(eventID).removeValue().await()
}
