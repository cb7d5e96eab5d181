/*
 * Callback a host implements to react when a row's see-answers button is pressed.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User

interface ParticipantsBusinessAdapterInterface {
    fun pressSeeAnswers(user: User)
}
