/*
 * Callback through which the survey fragment hands back the event and its collected answers.
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.model.Event

interface AnswerEventToFullEventDelegate {
    fun didAnswerQuestions(event: Event, answers: ArrayList<Answer>)
}
