package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

/**
 * Drops all survey answers stored for the event, not one user's.
 */
suspend fun removeEventSurveyAnswers(dbReference: DatabaseReference, eventID: String) {
    val removeSurveyAnswers = dbReference
        .child("event-survey-answers")
        .child(eventID)
        .removeValue()
        .await()
}
