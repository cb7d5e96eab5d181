/*
 * A rounded button that names a survey question's type with a matching icon and a down chevron; a
 * tap toggles the visibility of linkedRecyclerView and reports the new state to onToggleDropDown.
 * The constructor's questionType drives the first drawing, and updateForQuestionType must be
 * called again after questionType is reassigned, because the property has no custom setter.
 */
package app.lorronex.bethere.activities.createevent.business

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.R
import app.lorronex.bethere.model.QuestionType
import app.lorronex.bethere.utils.dpToPixels

class DropDownButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, questionType: QuestionType) :
    AppCompatButton(context, attrs, defStyleAttr) {

    var questionType = questionType
    var linkedRecyclerView: RecyclerView? = null
    var linkedQuestionContainer: QuestionContainer? = null

    var onToggleDropDown: ((Boolean) -> Unit)? = null

    init {
        commonInit(questionType)
    }

    /**
     * init always passes the constructor's type, so the MultipleChoice default applies only to
     * calls made without an argument.
     */
    private fun commonInit(questionType: QuestionType = QuestionType.MultipleChoice) {
        setTextSize(16F)
        setTextColor(Color.WHITE)
        background = ContextCompat.getDrawable(context, R.drawable.rounded_gray69)
        setOnClickListener { selectQuestionType() }
        // setPadding and compoundDrawablePadding take pixels, so these paddings are raw pixels
        // while the 40 height goes through dpToPixels.
        setPadding(16, 0, 8, 0)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(40F))

        gravity = Gravity.CENTER_VERTICAL

        updateForQuestionType()
    }

    private fun selectQuestionType() {
        linkedRecyclerView?.let {
            // With no linked list nothing happens; GONE becomes VISIBLE and reports true, while
            // VISIBLE or INVISIBLE becomes GONE and reports false.
            val showRecyclerView = if (it.visibility == View.GONE) {
                it.visibility = View.VISIBLE
                true
            } else {
                it.visibility = View.GONE
                false
            }
            onToggleDropDown?.invoke(showRecyclerView)
        }
    }

    fun updateForQuestionType() {
        // 1. Set Title
        if (questionType == QuestionType.MultipleChoice) {
            setText(context.getString(R.string.create_survey_questionType_multipleChoice))
        } else if (questionType == QuestionType.Checkboxes) {
            setText(context.getString(R.string.create_survey_questionType_checkboxes))
        } else if (questionType == QuestionType.TextAnswer) {
            setText(context.getString(R.string.create_survey_questionType_textAnswer))
        }

        // 2. Set the images for the left
        val left = when (questionType) {
            QuestionType.MultipleChoice -> R.drawable.multiplechoice
            QuestionType.Checkboxes -> R.drawable.checkboxes
            QuestionType.TextAnswer -> R.drawable.textanswer
        }

        val leftDrawable = ContextCompat.getDrawable(context, left)
        val rightDrawable = ContextCompat.getDrawable(context, R.drawable.downchevron)

        compoundDrawablePadding = 16
        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null)
    }
}
