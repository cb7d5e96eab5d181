/*
 * A question with a fixed id, an editable title and type, and options that start empty.
 */
package app.lorronex.bethere.model

import java.io.Serializable

data class Question(val uniqueQuestionId: String,
                    var title: String,
                    var type: QuestionType,
                    var options: ArrayList<Option> =
    ArrayList()
): Serializable {
    /**
     * Declared in the body, so data-class equals, hashCode and copy ignore it.
     */
    var numberId = 0
}
