/*
 * Runs HostedEventsLoader's load to completion, then loadGoingEvents, for the same activity.
 */
package app.lorronex.bethere

suspend fun fetchMapEventsNearby(activity: MainActivity) {
    HostedEventsLoader(activity).load()
    loadGoingEvents(activity)
}
