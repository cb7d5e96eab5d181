/*
 * Turns a Realtime Database snapshot of a user's hosted events, keyed by event id, into the ids of
 * events that are public and fit currentUser's gender. It hands that list to a suspended caller
 * through the continuation. onDataChange resumes the continuation with the ids, and onCancelled
 * resumes it with the database error as an exception.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.currentUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

class PublicEventsHostingIdsListener(private val continuation: CancellableContinuation<List<String>>) :
    ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val publicEventsHostingIds = ArrayList<String>()

        if (snapshot.exists()) {
            // Fetch eventIds from the snapshot
            val userEvents = snapshot.value as? Map<String, Any> ?: run {
                continuation.resume(emptyList(), null)
                return
            }

            // Iterate over each event to check privacy settings
            for ((eventId, eventData) in userEvents) {
                // When currentUser is null, userGenderType is null, so only events whose gender
                // type is null pass the check below.
                val userGenderType = currentUser?.genderType
                // An event whose data is not a map gives a null privacy type, so it is skipped.
                val eventDataMap = eventData as? Map<*, *>
                val eventPrivacyType = eventDataMap?.get("eventPrivacyType") as? String
                val eventGenderType =
                    stringToEventGenderType(eventDataMap?.get("eventGenderType")?.toString())

                // The privacy check ignores case, so "Public" and "PUBLIC" both pass, and a
                // missing privacy type excludes the event.
                if (eventPrivacyType?.lowercase() == "public") {
                    // Keep events without a gender restriction or matching the current user's gender
                    if (eventGenderType == null || eventGenderType == userGenderType) {
                        publicEventsHostingIds.add(eventId)
                    }
                }
            }
            // The list is resumed in the order the map iterates, and it may be empty if no event
            // qualifies.
            continuation.resume(publicEventsHostingIds, null)
        } else {
            // If the snapshot does not exist, return an empty list
            continuation.resume(publicEventsHostingIds, null)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        continuation.resumeWithException(error.toException())
    }
}
