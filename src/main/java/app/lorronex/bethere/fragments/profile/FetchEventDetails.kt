/*
 * Loads an event by ID from Firebase Realtime Database, checking user-posts-public first and
 * falling back to business-posts, then builds it with Database.createEvent.
 */
package app.lorronex.bethere.fragments.profile

import app.lorronex.bethere.model.Event
import app.lorronex.bethere.utils.Database
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.tasks.await

internal suspend fun fetchEventDetails(eventID: String, unsplashClientID: String): Event? {
    try {
        val snapshot = FirebaseDatabase.getInstance().reference.child("user-posts-public")
            .child(eventID).get().await()
        // A missing node or a value that is not a map gives null here, which leads to the
        // business-posts lookup.
        val value = snapshot.value as? Map<String, Any?>
        if (value != null) {
            return Database.createEvent(value, eventID, unsplashClientID)
        }

        val businessSnapshot = FirebaseDatabase.getInstance().reference.child("business-posts")
            .child(eventID).get().await()
        val businessValue = businessSnapshot.value as? Map<String, Any?> ?: return null
        return Database.createEvent(businessValue, eventID, unsplashClientID)
    } catch (e: Exception) {
        println("Failed to create event: ${e.message}")
        return null
    }
}
