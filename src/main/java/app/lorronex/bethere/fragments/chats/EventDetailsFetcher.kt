/*
 * Reads one event record once from "user-posts" under the given id and builds an Event from it
 * through Database.createEvent. A missing or non-map record, or any thrown error, is logged and
 * turned into null.
 */
package app.lorronex.bethere.fragments.chats

import android.util.Log

import app.lorronex.bethere.model.Event
import app.lorronex.bethere.utils.Database

import com.google.firebase.database.FirebaseDatabase

import kotlinx.coroutines.tasks.await

/**
 * Helper class to fetch event details - ChatsFragment
 */
class EventDetailsFetcher(private val eventId: String) {
    suspend fun fetch(): Event? {
        return try {
            val eventRef = FirebaseDatabase.getInstance().getReference("user-posts").child(eventId)
            // Suspends until the read task finishes; a failed task throws here and ends in the
            // catch below.
            val snapshot = eventRef.get().await()
            // An absent node gives a null value, and a non-map value also fails this cast, so both
            // take the null branch.
            val eventData = snapshot.value as? Map<String, Any>
            if (eventData == null) {
                Log.d("TAG", "Error: Could not fetch event details for $eventId")
                null
            } else {
                Database.createEvent(
                    eventData,
                    eventId,
                    "YOUR_API_KEY"
                )
            }
        } catch (e: Exception) {
            // Callers cannot tell a failed read from a missing record, since both return null.
            Log.d("TAG", "Failed to fetch event $eventId: ${e.message}")
            null
        }
    }
}
