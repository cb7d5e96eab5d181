/*
 * A predicate that is true for IDs equal to the referenced event's ID; the reference is read at
 * each call, so reassigning it takes effect.
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.model.Event
import kotlin.jvm.internal.Ref

internal class EventFragmentHandleIsNotGoingFilter(private val eventGoingStatusChanged: Ref.ObjectRef<Event>) : (String) -> Boolean {
    override fun invoke(eventId: String): Boolean =
        eventId == eventGoingStatusChanged.element.eventID
}
