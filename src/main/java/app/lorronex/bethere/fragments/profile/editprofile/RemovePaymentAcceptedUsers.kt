/*
 * Deletes the payment-accepted-users node for one event, including all nested user entries.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

suspend fun removePaymentAcceptedUsers(dbReference: DatabaseReference, eventID: String) {
    // await rethrows any failure from removeValue.
    dbReference.child("payment-accepted-users").child(eventID).removeValue().await()
}
