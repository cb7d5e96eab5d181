/*
 * Fetches the event's survey answers and appends them to a list it shares with the non-user fetch.
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.utils.Database
import kotlin.jvm.internal.Ref

/**
 * Loads the event's survey answers into the shared combined list.
 */
internal suspend fun fetchEventSurveyAnswersInto(
    fragment: EventFragment,
    combinedSurveyAnswers: Ref.ObjectRef<ArrayList<UserAnswer>>,
) {
    // Any failure is swallowed and adds nothing.
    try {
        val surveyAnswers = Database.fetchEventSurveyAnswers(fragment.event)
        // The lock is on the list itself, the same one the non-user fetch uses, so concurrent
        // addAll calls can't interleave.
        synchronized(combinedSurveyAnswers.element) {
            combinedSurveyAnswers.element.addAll(surveyAnswers)
        }
    } catch (e: Exception) { }
}
