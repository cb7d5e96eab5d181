/*
 * RecyclerView subclass whose only addition is a nullable linkedQuestionContainer reference.
 */
package app.lorronex.bethere.activities.createevent.business

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

class OptionTypeRecyclerView(context: Context) : RecyclerView(context) {
    var linkedQuestionContainer: QuestionContainer? = null
}
