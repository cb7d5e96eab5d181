package app.lorronex.bethere

import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.tasks.await

suspend fun fetchHideBuyTicketUsers() {
    try {
        FirebaseDatabase.getInstance().getReference("hide-buy-ticket-users").get().await().also {
            try {
                val map = it.value as? Map<String?, Any?>
                // A missing or non-map value keeps the previously loaded ids.
                if (map != null) {
                    hideBuyTicketBusinessIds = map.toMutableMap()
                }
            } catch (ex: Exception) {

            }
        }
    } catch (ex: Exception) {

    }
}
