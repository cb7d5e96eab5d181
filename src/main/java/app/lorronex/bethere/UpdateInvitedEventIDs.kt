package app.lorronex.bethere

import app.lorronex.bethere.managers.EventsInvitedManager

// waits for the ids of the events that the current user is invited to and then replaces the local cache with them
suspend fun updateInvitedEventIDs() {
    // Fetched before clearing, so a failed fetch leaves the old cache intact.
    val temp = EventsInvitedManager.getInvitedEventIDsAsync()
    currentUserInvitedEventIDs.clear()
    currentUserInvitedEventIDs.addAll(temp)
}
