/*
 * Builds an Event and then fills in the current user's status flags for it. Each of the five flags
 * is true only if the event's ID is in the matching global ID collection. If those collections are
 * still empty when this is called, all five flags come out false.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.currentUserAccessAcceptedEventIDs
import app.lorronex.bethere.currentUserAccessPendingEventIDs
import app.lorronex.bethere.currentUserPaymentAcceptedEventIDs
import app.lorronex.bethere.currentUserPaymentPendingEventIDs
import app.lorronex.bethere.globalGoingToEventIDs
import app.lorronex.bethere.model.Cover
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User

internal fun buildEventWithHosts(
    key: String, cohosts: ArrayList<User>, staffUsers: ArrayList<User>, cover: Cover, postDictionary: Map<String, Any?>
): Event {
    val event = Event(key, cohosts, staffUsers, cover, postDictionary)
    // The lookups use event.eventID, not the key argument.
    event.isGoing = globalGoingToEventIDs.contains(event.eventID)
    event.isPaymentPending = currentUserPaymentPendingEventIDs.contains(event.eventID)
    event.isPaymentAccepted = currentUserPaymentAcceptedEventIDs.contains(event.eventID)
    event.isAccessPending = currentUserAccessPendingEventIDs.contains(event.eventID)
    event.isAccessAccepted = currentUserAccessAcceptedEventIDs.contains(event.eventID)
    return event
}
