/*
 * Fetches the event's non-user survey answers and appends them to the combined list shared with
 * the user-answer fetch.
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.utils.Database
import kotlin.jvm.internal.Ref

/**
 * Loads the event's non-user survey answers into the shared combined list.
 */
internal suspend fun fetchNonUserEventSurveyAnswersInto(
    fragment: EventFragment,
    combinedSurveyAnswers: Ref.ObjectRef<ArrayList<UserAnswer>>,
) {
    // A failure is silently ignored and leaves the list unchanged.
    try {
        val surveyAnswers = Database.fetchNonUserEventSurveyAnswers(fragment.event)
        // The lock is on the same list object the other fetch locks, so their additions don't
        // overlap.
        synchronized(combinedSurveyAnswers.element) {
            combinedSurveyAnswers.element.addAll(surveyAnswers)
        }
    } catch (e: Exception) { }
}
