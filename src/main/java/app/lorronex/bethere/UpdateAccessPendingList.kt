package app.lorronex.bethere

import app.lorronex.bethere.managers.AccessPendingManager

// waits for the access pending event ids and then replaces the local cache with them
suspend fun updateAccessPendingList() {
    // Fetched before clearing, so a failed fetch leaves the old cache intact.
    val temp = AccessPendingManager.getAccessPendingEventIDsAsync()
    currentUserAccessPendingEventIDs.clear()
    currentUserAccessPendingEventIDs.addAll(temp)
}
