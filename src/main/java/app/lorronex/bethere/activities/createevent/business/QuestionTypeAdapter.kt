/*
 * Shows question types as plain white text rows built in code, with no layout file. Each bound row
 * gets its label from a string resource picked by the type. A tap passes that type and the
 * OptionTypeRecyclerView given at construction to onTypeSelected.
 */
package app.lorronex.bethere.activities.createevent.business

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.R
import app.lorronex.bethere.model.QuestionType
import app.lorronex.bethere.utils.dpToPixels

class QuestionTypeAdapter(
    var context: Context,
    private val questionTypes: List<QuestionType>,
    private val recyclerView: OptionTypeRecyclerView,
    private val onTypeSelected: (QuestionType, OptionTypeRecyclerView) -> Unit,
) : RecyclerView.Adapter<QuestionTypeAdapter.QuestionTypeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuestionTypeViewHolder {
        // The row is a bare TextView; its text, margins and click listener are all set in
        // onBindViewHolder.
        val textView = TextView(parent.context).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
        }
        return QuestionTypeViewHolder(textView)
    }

    override fun onBindViewHolder(holder: QuestionTypeViewHolder, position: Int) {
        val type = questionTypes[position]
        when (type) {
            QuestionType.MultipleChoice -> {
                holder.view.text = context.getString(R.string.create_survey_questionType_multipleChoice)
            }
            QuestionType.Checkboxes -> {
                holder.view.text = context.getString(R.string.create_survey_questionType_checkboxes)
            }
            QuestionType.TextAnswer -> {
                holder.view.text = context.getString(R.string.create_survey_questionType_textAnswer)
            }
            else -> {}
        }

        // Layout params are rebuilt on every bind: full width, with 8f run through dpToPixels for
        // the top, left and bottom margins.
        holder.view.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dpToPixels(8f)
            leftMargin = dpToPixels(8f)
            bottomMargin = dpToPixels(8f)
        }

        // The listener captures the type at this position and is replaced on each rebind, so a
        // recycled row reports its current type.
        holder.view.setOnClickListener {
            onTypeSelected(type, recyclerView)
        }
    }

    override fun getItemCount(): Int = questionTypes.size

    class QuestionTypeViewHolder(val view: TextView) : RecyclerView.ViewHolder(view)
}
