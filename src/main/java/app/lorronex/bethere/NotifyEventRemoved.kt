/*
 * Removes the event locally, then passes its ID on for the map.
 */
package app.lorronex.bethere

fun notifyEventRemoved(
    mainActivity: MainActivity,
    eventID: String,
) {
    // Drops every entry with this ID, duplicates included.
    events.removeAll { it.eventID == eventID }
    mainActivity.mapFragmentRemoveEventNotification.postValue(eventID)
}
