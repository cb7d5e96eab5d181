package app.lorronex.bethere.model

import java.io.Serializable

/**
 * Each question kind carries a camel-case description string.
 */
enum class QuestionType(val description: String) : Serializable {
    MultipleChoice("multipleChoice"),
    Checkboxes("checkboxes"),
    TextAnswer("textAnswer")
}
