/*
 * Removes every event with this ID and posts the ID to the map, even when nothing matched.
 */
package app.lorronex.bethere

class RemovedEventHandler(
    private val activity: MainActivity,
    private val eventID: String
) {
    fun handle() {
        events.removeAll { it.eventID == eventID }
        activity.mapFragmentRemoveEventNotification.postValue(eventID)
    }
}
