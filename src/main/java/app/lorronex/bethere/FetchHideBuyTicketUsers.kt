/*
 * Reads the hide-buy-ticket-users node once from the Firebase Realtime Database and stores it in
 * the shared hideBuyTicketBusinessIds map, replacing the map's previous contents.
 */
package app.lorronex.bethere

import android.util.Log
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.tasks.await

suspend fun fetchHideBuyTicketUsers() {
    try {
        FirebaseDatabase.getInstance().getReference("hide-buy-ticket-users").get().await().also {
            try {
                // If the value is not a map, or is missing, the existing hideBuyTicketBusinessIds
                // is kept; only a map value replaces it.
                val map = it.value as? Map<String?, Any?>
                if (map != null) {
                    hideBuyTicketBusinessIds = map.toMutableMap()
                }
            } catch (ex: Exception) {
                Log.w("fetchHideBuyTicketUsers", "Could not read hide-buy-ticket-users value", ex)
            }
        }
    } catch (ex: Exception) {
        // A failed read is only logged, so the map keeps its earlier value.
        Log.w("fetchHideBuyTicketUsers", "Could not load hide-buy-ticket-users", ex)
    }
}
