/*
 * Reads one stored list of survey answers and resumes a coroutine with those that parse, leaving
 * out any that do not. The answer at each position takes its question from questionMapping under
 * the numberId of the question at the same index in questions. A node that does not exist resumes
 * with an empty list.
 */
package app.lorronex.bethere.utils

import app.lorronex.bethere.fragments.fullevent.Answer
import app.lorronex.bethere.model.Question
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class UserSurveyAnswersListener(
    private val continuation: Continuation<List<Answer>>,
    private val questions: ArrayList<Question>,
    private val questionMapping: Map<Int, Question>, // Mapping for question IDs
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            val answersArray = arrayListOf<Answer>()
            // A value that is not a list ends the read with an exception instead of a result.
            val rawData = snapshot.value as? List<*>
                ?: return continuation.resumeWithException(Exception("Invalid data format"))

            // Skip the first element and resolve each answer's question through the mapping
            rawData.drop(1).forEachIndexed { index, surveyAnswer ->
                if (index < questions.size && surveyAnswer != null) {
                    // With questions [numberId 3] and stored [null, "a", "b"], "a" is parsed with
                    // questionMapping[3]. "b" is ignored because index 1 is past questions.size,
                    // and an unmapped numberId skips the answer.
                    val question = questionMapping[questions[index].numberId]
                    if (question != null) {
                        val answer = Database.parseAnswer(surveyAnswer, question)
                        if (answer != null) {
                            answersArray.add(answer)
                        }
                    }
                }
            }

            continuation.resume(answersArray)
        } else {
            continuation.resume(emptyList())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        continuation.resumeWithException(error.toException())
    }
}
