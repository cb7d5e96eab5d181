/*
 * Shows one option of a multiple-choice question as a circle icon that switches to a bullet when
 * selected. Every change of state goes through setOptionSelected, which redraws the icon. Only a
 * change to selected also calls onMultipleChoiceOptionSelected on the owning answerContainer;
 * deselecting just redraws.
 */
package app.lorronex.bethere.fragments.fullevent

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.lorronex.bethere.R

class AnswerMultipleChoiceOptionContainer constructor(context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    val optionImageView: ImageView = ImageView(context).apply {
        setImageResource(R.drawable.circle)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        setColorFilter(ContextCompat.getColor(context, android.R.color.white))
    }
    var optionLabel: TextView? = null
    var uniqueId = ""
    var answerContainer: AnswerContainer? = null
    private var isOptionSelected: Boolean = false
        fun isOptionSelected(): Boolean {
        return isOptionSelected
    }
    /**
     * Deselecting only redraws the icon. Selecting redraws and then notifies answerContainer.
     * Passing the current value does nothing.
     */
    private fun setOptionSelected(value: Boolean) {
        if (isOptionSelected && !value) {
            isOptionSelected = false
            updateUIForSelectionState()
        } else if (isOptionSelected != value) {
            isOptionSelected = value
            updateUIForSelectionState()
            answerContainer?.onMultipleChoiceOptionSelected(this)
        }
    }

    /**
     * Can only turn an option on. A request to deselect a selected option fails the inner check
     * and is ignored, so clearing an option goes through setToFalse.
     */
    fun changeMultipleChoiceSelection(selected: Boolean) {
        if (isOptionSelected != selected) {
            if (selected || !isOptionSelected) {
                setOptionSelected(selected)
            }
        }
    }
    /**
     * Clears the selection without notifying answerContainer.
     */
    fun setToFalse() {
        setOptionSelected(false)
    }

    private fun updateUIForSelectionState() {
        val resId = if (isOptionSelected) R.drawable.circle_bullet else R.drawable.circle
        optionImageView.setImageResource(resId)
    }
}
