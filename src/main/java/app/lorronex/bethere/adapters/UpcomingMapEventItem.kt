/*
 * A list entry that is either a titled section header or a wrapped Event.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.Event

sealed class UpcomingMapEventItem {
    data class Section(val title: String): UpcomingMapEventItem()
    data class EventItem(val event: Event): UpcomingMapEventItem()
}
