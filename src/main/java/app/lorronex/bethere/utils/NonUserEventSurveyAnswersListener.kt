/*
 * Gathers survey answers for every child of the read node whose verified flag is true, and resumes
 * a coroutine with them. Each child is read as a map holding verified and a surveyAnswers list,
 * and that list is parsed by position through questionMapping and Database.parseAnswer. Children
 * that are unverified or yield no parsed answers are left out, and results are appended to the
 * caller's list.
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

class NonUserEventSurveyAnswersListener(
    private val continuation: Continuation<List<UserAnswer>>,
    private val userAnswersArray: MutableList<UserAnswer>,
    private val questionMapping: Map<Int, Question>
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        if (snapshot.exists()) {
            // A value that is not a map fails the read with an exception.
            val usersData = snapshot.value as? Map<*, *> ?: run {
                continuation.resumeWithException(Exception("Invalid data format"))
                return
            }

            usersData.forEach { (userId, userData) ->
                val userDataMap = userData as? Map<*, *>
                // Only a Boolean true counts. A missing flag, a child that is not a map, or a
                // value such as the string "true" is treated as unverified.
                val verified = userDataMap?.get("verified") as? Boolean == true

                if (verified) {
                    val surveyAnswers = userDataMap?.get("surveyAnswers") as? List<*>
                    // questionMapping is keyed by position after slot 0 is dropped. For [null,
                    // "x", "y"], "x" is parsed with questionMapping[0] and "y" with
                    // questionMapping[1]. A slot with no mapped question or a null value is
                    // skipped.
                    val answers = arrayListOf<Answer>()

                    surveyAnswers?.drop(1)?.forEachIndexed { index, answerData ->
                        val question = questionMapping[index]
                        if (answerData != null && question != null) {
                            val answer = Database.parseAnswer(answerData, question)
                            if (answer != null) {
                                answers.add(answer)
                            }
                        }
                    }

                    if (answers.isNotEmpty()) {
                        userAnswersArray.add(UserAnswer(userId as String, answers))
                    }
                }
            }

            continuation.resume(userAnswersArray)
        } else {
            // A missing node resumes with a new empty list rather than the caller's list.
            continuation.resume(emptyList())
        }
    }

    override fun onCancelled(error: DatabaseError) {
        continuation.resumeWithException(error.toException())
    }
}
