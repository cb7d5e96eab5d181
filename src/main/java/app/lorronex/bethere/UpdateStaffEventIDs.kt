package app.lorronex.bethere

import app.lorronex.bethere.managers.EventsStaffManager

// waits for the ids of the events that the current user is staff at and then replaces the local cache with them
suspend fun updateStaffEventIDs() {
    // Fetched before clearing, so a failed fetch leaves the old cache intact.
    val temp = EventsStaffManager.getStaffEventIDsAsync()
    currentUserStaffEventIDs.clear()
    currentUserStaffEventIDs.addAll(temp)
}
