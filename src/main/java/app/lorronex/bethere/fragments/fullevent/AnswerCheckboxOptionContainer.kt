/*
 * Horizontal clickable row that shows a square image and an optional label, and toggles a selected
 * flag on each click. Every change of the flag swaps the image and notifies the attached
 * AnswerContainer. So the label must be set before inflation finishes, and the container before
 * the first click.
 */
package app.lorronex.bethere.fragments.fullevent

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.lorronex.bethere.R

class AnswerCheckboxOptionContainer constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    var uniqueId: String = ""
    var answerContainer: AnswerContainer? = null

    val optionImageView: ImageView
    var optionLabel: TextView? = null

    /**
     * The setter is private, so only changeCheckboxSelection can flip the flag. Each flip redraws
     * the image first and then calls the container, which therefore sees the new state.
     */
    var _isSelected: Boolean = false
        private set(value) {
            field = value
            updateUIForSelectionState()
            answerContainer?.onCheckboxOptionSelected(this)
        }

    fun changeCheckboxSelection() {
        _isSelected = !_isSelected
    }

    private fun updateUIForSelectionState() {
        val image = if (_isSelected) R.drawable.checkboxes else R.drawable.square
        optionImageView.setImageResource(image)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The image is added before the label so it sits at the start, and a label assigned after
        // this point is never added.
        addView(optionImageView)
        optionLabel?.let {
            addView(it)
        }

        setOnClickListener {
            changeCheckboxSelection()
        }
    }

    init {
        orientation = HORIZONTAL
        isClickable = true
        isFocusable = true
        gravity = Gravity.START

        // Tworzenie wewnętrznego ImageView (square)
        optionImageView = ImageView(context).apply {
            setImageResource(R.drawable.square) // ustaw odpowiedni zasób obrazka
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            // Tint the image white
            setColorFilter(ContextCompat.getColor(context, android.R.color.white))
        }
    }
}
