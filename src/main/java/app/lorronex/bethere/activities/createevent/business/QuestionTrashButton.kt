/*
 * Button subclass whose only addition is a nullable link to a QuestionContainer.
 */
package app.lorronex.bethere.activities.createevent.business

import android.content.Context
import androidx.appcompat.widget.AppCompatButton

class QuestionTrashButton(context: Context) : AppCompatButton(context) {
    var linkedQuestionContainer: QuestionContainer? = null
}
