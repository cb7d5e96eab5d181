package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.Event

// interface for click handling inside EventsAdapter
interface EventsAdapterInterface {
    /**
     * Receives the tapped Event itself, not its adapter position.
     */
    fun handleClickInFragment(event: Event)
}
