/*
 * Callback contract through which QuestionContainer reports each edited question title or option
 * text, passing itself to identify the question.
 */
package app.lorronex.bethere.activities.createevent.business

import app.lorronex.bethere.model.Option

interface QuestionContainerDelegate {
    fun questionTitleDidChange(questionContainer: QuestionContainer, newTitle: String)
    fun questionOptionDidChange(questionContainer: QuestionContainer, uniqueOptionId: String, newOption: Option)
}
