/*
 * Parses one stored list of survey answers and resumes a coroutine with the answers that could be
 * parsed. Each position is matched to a question in two steps: the question at that index in
 * questions supplies a numberId, and that number is looked up in questionMapping. The question
 * found there is then given to Database.parseAnswer.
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

class NonUserSurveyAnswersListener(
    private val continuation: Continuation<List<Answer>>,
    private val questions: ArrayList<Question>,
    private val questionMapping: Map<Int, Question>,
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            val answersArray = arrayListOf<Answer>()
            // A node that is not a list fails the read. Positions past questions.size, null slots
            // and ids absent from questionMapping are skipped.
            val rawData = snapshot.value as? List<*>
                ?: return continuation.resumeWithException(Exception("Invalid data format"))

            rawData.drop(1).forEachIndexed { index, surveyAnswer ->
                if (index < questions.size && surveyAnswer != null) {
                    // With questions [numberId 5, numberId 2] and stored [null, "x", "y"], slot 0
                    // is dropped. "x" is parsed with questionMapping[5] and "y" with
                    // questionMapping[2].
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
