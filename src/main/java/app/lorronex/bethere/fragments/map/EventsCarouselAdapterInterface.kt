/*
 * This callback lets the carousel adapter hand a tapped event onward.
 */
package app.lorronex.bethere.fragments.map

import app.lorronex.bethere.model.Event

interface EventsCarouselAdapterInterface {
    fun openFullEvent(event: Event)

}
