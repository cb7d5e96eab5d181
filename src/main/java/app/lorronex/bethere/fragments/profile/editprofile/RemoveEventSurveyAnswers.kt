/*
 * Deletes all stored survey answers for one event, held under event-survey-answers by event ID,
 * awaiting completion.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import com.google.firebase.database.DatabaseReference
import kotlinx.coroutines.tasks.await

internal suspend fun removeEventSurveyAnswers(dbReference: DatabaseReference, eventID : String){
    dbReference.child("event-survey-answers")
        .child(eventID)
        .removeValue()
        .await()

}
