package app.lorronex.bethere

import app.lorronex.bethere.managers.AccessAcceptedManager

// waits for the access accepted event ids and then replaces the local cache with them
suspend fun updateAccessAcceptedList() {
    // Fetched before clearing, so a failed fetch leaves the old cache intact.
    val temp = AccessAcceptedManager.getAccessAcceptedEventIDsAsync()
    currentUserAccessAcceptedEventIDs.clear()
    currentUserAccessAcceptedEventIDs.addAll(temp)
}
