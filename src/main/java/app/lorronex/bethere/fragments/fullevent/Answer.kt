/*
 * Mutable, serializable record of a reply to one question, whose three answer fields are optional
 * and default to null.
 */
package app.lorronex.bethere.fragments.fullevent

import app.lorronex.bethere.model.QuestionType

import java.io.Serializable

data class Answer(
    var questionId: String,
    var title: String,
    var type: QuestionType,
    var textAnswer: String? = null,
    var multipleChoiceAnswer: String? = null,
    var checkboxesChoiceAnswers: List<String>? = null,
) : Serializable
