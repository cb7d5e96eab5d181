/*
 * Builds one UserAnswer per child of the read node and resumes a coroutine with them. The child
 * key becomes the entry's id, and its value, read as a list, is parsed answer by answer against
 * the question at the same position through Database.parseAnswer. Entries are appended to the
 * caller's list, so anything it already holds stays in the result.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.fragments.fullevent.Answer
import app.lorronex.bethere.fragments.fullevent.UserAnswer
import app.lorronex.bethere.model.Question
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class EventSurveyAnswersListener(
    private val userAnswersArray: ArrayList<UserAnswer>,
    private val continuation: Continuation<ArrayList<UserAnswer>>,
    private val questions: ArrayList<Question>,
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            // A node whose value is not a map ends the read with an exception instead of a list.
            val rawData = snapshot.value as? Map<*, *>
                ?: return continuation.resumeWithException(Exception("Invalid data format"))

            // Iterate through user IDs and their survey answers
            for ((key, value) in rawData) {
                val eventId = key as String
                val surveyAnswers = value
                // Slot 0 of the stored list is dropped, so index 0 pairs with questions[0]. For
                // [null, "a", "b"] and two questions, "a" is parsed for the first question and "b"
                // for the second. Slots past questions.size, null slots and non-list values add
                // nothing.
                val answers = arrayListOf<Answer>()

                (surveyAnswers as? List<*>)?.drop(1)?.forEachIndexed { index, surveyAnswer ->
                    if (index < questions.size && surveyAnswer != null) {
                        val question = questions[index]
                        val answer = Database.parseAnswer(surveyAnswer, question) // Use shared parsing logic
                        if (answer != null) {
                            answers.add(answer)
                        }
                    }
                }

                // An entry is added even when none of its answers parsed.
                val userAnswer = UserAnswer(eventId, answers)
                userAnswersArray.add(userAnswer)
            }

            continuation.resume(userAnswersArray)
        } else {
            // A missing node resumes with the caller's list unchanged.
            continuation.resume(userAnswersArray)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        continuation.resumeWithException(error.toException())
    }
}
