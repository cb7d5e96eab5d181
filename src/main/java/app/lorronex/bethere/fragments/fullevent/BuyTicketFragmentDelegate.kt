/*
 * Callback contract that reports a finished purchase with the updated event and any survey
 * answers.
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.model.Event

import java.util.ArrayList

interface BuyTicketFragmentDelegate {

    fun didFinishBuying(updatedEvent: Event, answers: ArrayList<Answer>?)
}
