/*
 * Callback reporting a changed answer for a question id; the answer may be null.
 */
package app.lorronex.bethere.fragments.fullevent

interface AnswerChangeListener {
    fun onAnswerChanged(questionId: String, answer: Answer?)
}
