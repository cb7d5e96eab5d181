/*
 * Lists text answers in a RecyclerView and passes the answer string of a tapped row to the
 * onItemClick callback. Each row shows one answer with a separator line below it, except the last
 * row. Because rows are recycled, each bind resets both the separator's visibility and the click
 * listener for the answer now shown.
 */
package app.lorronex.bethere.fragments.fullevent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R

class TextAnswerAdapter(private val textAnswers: List<String>,
                        private val onItemClick: (String) -> Unit) : RecyclerView.Adapter<TextAnswerAdapter.TextAnswerViewHolder>() {

    inner class TextAnswerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textAnswerTextView: TextView = view.findViewById(R.id.textAnswerLabel_TextAnswerCell)
        val separator: View = view.findViewById(R.id.separator_line_TextAnswerCell)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextAnswerAdapter.TextAnswerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_text_answer, parent, false)

        return TextAnswerViewHolder(view)
    }

    override fun onBindViewHolder(holder: TextAnswerAdapter.TextAnswerViewHolder, position: Int) {
        val answer = textAnswers[position]
        holder.textAnswerTextView.text = answer

        // With three answers, only position 2 hides its separator. The else branch shows it again
        // on a recycled view that last held the final row.
        if (position == textAnswers.size - 1) {
            holder.separator.visibility = View.GONE
        } else {
            holder.separator.visibility = View.VISIBLE
        }

        holder.itemView.setOnClickListener {
            onItemClick(answer)
        }
    }

    override fun getItemCount(): Int {
        return textAnswers.size
    }
}
