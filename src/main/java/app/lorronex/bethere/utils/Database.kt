package app.lorronex.bethere.utils

import app.lorronex.bethere.model.AccessControlType
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.User
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

object Database {
    /**
     * Collects users for the event from Firebase and from external registrations. Result order
     * follows job completion, not ID order, and is not stable.
     */
    suspend fun fetchUsersGoingForEvent(event: Event): List<User> = coroutineScope {
        val participants = mutableListOf<User>()
        val isPaidEvent = event.eventPriceType == EventPriceType.Paid
        val isAccessControlled = event.accessControlType == AccessControlType.Manual

        // 1) Get the primary list of user IDs
        val primaryRef = FirebaseDatabase.getInstance()
            .getReference(
                when {
                    // A paid event reads payment acceptances even when it is also
                    // access-controlled.
                    isPaidEvent -> "payment-accepted-users"
                    isAccessControlled -> "access-accepted-users"
                    else -> "going-users"
                }
            )
            .child(event.getEventID())
        val primarySnapshot = primaryRef.get().await()
        val primaryIds = primarySnapshot.children.mapNotNull { it.key }

        // 2) Get all the external registrations as raw maps
        val externalRef = FirebaseDatabase.getInstance()
            .getReference("external-event-registrations")
            .child(event.getEventID())
        val externalSnapshot = externalRef.get().await()
        val externalData: Map<String, Map<*, *>?> = externalSnapshot.children
            .filter { it.key != null }
            .associate { it.key!! to (it.value as? Map<*, *>) }
        val externalIds = externalData.keys.toList()

        // 3) Decide which IDs to process
        val idsToProcess = if (isPaidEvent && isAccessControlled) {
            // When the event is both paid and access-controlled, external registrations count only
            // if their ID is also in the primary list.
            primaryIds
        } else {
            (primaryIds + externalIds).distinct()
        }

        // 4) Launch a coroutine per ID
        val jobs = idsToProcess.map { uid ->
            launch(Dispatchers.IO) {
                // external registration?
                val external = externalData[uid]
                // Only an entry whose "verified" is exactly true builds an email user; other IDs
                // are loaded as normal users.
                if (external != null && external["verified"] == true) {
                    // build an “email-only” User
                    val name = external["name"] as? String ?: "Unknown"
                    val paymentAccepted = external["isPaymentAccepted"] as? Boolean ?: false
                    val accessAccepted = external["isAccessAccepted"] as? Boolean ?: false
                    val extUser = User(
                        mapOf(
                            "uid" to uid,
                            "email" to uid.replace(",", "."),
                            "name" to name,
                            "isEmailUser" to true,
                            "isPaymentAccepted" to paymentAccepted,
                            "isAccessAccepted" to accessAccepted
                        )
                    )

                    // only keep users accepted under the event's access and payment rules
                    if ((isAccessControlled && accessAccepted) ||
                        (isPaidEvent && paymentAccepted) ||
                        (!isAccessControlled && !isPaidEvent)
                    ) {
                        // All adds to the shared list run on Main, so parallel IO jobs never
                        // mutate it at the same time.
                        withContext(Dispatchers.Main) {
                            participants.add(extUser)
                        }
                    }
                    // A verified external ID stops here even when rejected, so it is never loaded
                    // as a normal user.
                    return@launch
                }

                // normal (Firebase) user
                try {
                    // A uid with no user record is skipped.
                    val user = fetchUserWithUid(uid) ?: return@launch
                    withContext(Dispatchers.Main) {
                        user.friend = false
                        user.hasBeenRequested = false
                        user.hasRequestedCurrentUser = false
                        participants.add(user)
                    }
                } catch (e: Exception) {
                    // users that fail to load are skipped
                }
            }
        }

        // wait for all of them to finish
        jobs.joinAll()

        participants
    }
}
