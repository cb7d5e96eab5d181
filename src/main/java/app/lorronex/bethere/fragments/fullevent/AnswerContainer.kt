/*
 * A vertical LinearLayout that builds the answer widgets for one survey question and keeps
 * surveyAnswers in step with the user's input. The widgets are single-choice option rows, checkbox
 * option rows or a multi-line text field. The create methods build each option row, link it back
 * to this container through its answerContainer field and add it to a list. The selection handlers
 * and the text watcher then add, change or remove the Answer whose title matches the question, and
 * report each change to answerChangeListener along with uniqueId. question is lateinit, so it must
 * be set before any handler or text callback runs.
 */
package app.lorronex.bethere.fragments.fullevent

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.lorronex.bethere.R
import app.lorronex.bethere.model.Question
import app.lorronex.bethere.model.QuestionType

class AnswerContainer(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * Set through useAnswerChangeListener. The handlers below pass it the changed Answer, or null
     * in some of the paths that clear an answer.
     */
    var answerChangeListener: AnswerChangeListener? = null
    /**
     * onTextAnswerChanged reads this on every edit, so editing text before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var question: Question
    /**
     * Entries are found by comparing their title with question.title, so two questions with the
     * same title share one entry.
     */
    var surveyAnswers: java.util.ArrayList<Answer> = ArrayList()
    /**
     * init assigns a plain AnswerEditText here, and createAnswerEditText later replaces it with
     * the configured one.
     */
    var textAnswerEditText: AnswerEditText
    var uniqueId = ""

    /**
     * Filled only by createCheckboxesView.
     */
    var checkboxOptionContainers: MutableList<AnswerCheckboxOptionContainer> = ArrayList()
    /**
     * Filled only by createMultipleChoiceView and walked by deselectOtherMultipleChoiceOptions to
     * keep a single option selected.
     */
    var multipleChoiceOptionContainers: MutableList<AnswerMultipleChoiceOptionContainer> = ArrayList()

    init {
        orientation = VERTICAL
        textAnswerEditText = AnswerEditText(context)
    }

    /**
     * These are computed once at construction from the display density. For example, at density
     * 2.0, margin16 is (16 * 2 + 0.5).toInt() = 32 pixels.
     */
    val margin0: Int = dpToPixels(0f)
    val margin4 = dpToPixels(4.0f)
    val margin6 = dpToPixels(6.0f)
    val margin8 = dpToPixels(8.0f)
    val margin12 = dpToPixels(12.0f)
    val margin16 = dpToPixels(16.0f)

    //region Option selection Zone

    fun useAnswerChangeListener(listener : AnswerChangeListener) {
        answerChangeListener = listener
    }

    /**
     * Takes the question from the option's own answerContainer and finds the option whose trimmed
     * text equals the trimmed label. It returns early if sender is the wrong type, has no
     * container, or matches no option. When the option is selected, the Answer for that title is
     * replaced or added. When it is not, the Answer's multipleChoiceAnswer is cleared but the
     * entry stays.
     */
    fun onMultipleChoiceOptionSelected(sender: View) {
        val optionContainer =  sender as? AnswerMultipleChoiceOptionContainer ?: return
        val answerContainer = optionContainer.answerContainer ?: return

        val question = answerContainer.question
        // Match the question option by the (trimmed) text shown on the label
        val optionText = optionContainer.optionLabel?.text?.trim()
        val selectedOption = question.options.firstOrNull { it.text.trim() == optionText } ?: return
        val questionTitle = question.title
        val existingAnswer = surveyAnswers.find { it.title == questionTitle }

        if (optionContainer.isOptionSelected()) {
            val newAnswer = Answer(
                questionId = question.uniqueQuestionId,
                title = questionTitle,
                type = QuestionType.MultipleChoice,
                multipleChoiceAnswer = selectedOption.text
            )

            if (existingAnswer != null) {
                val idx = surveyAnswers.indexOf(existingAnswer)
                // Replaces the entry in place, so it keeps its position in the list.
                surveyAnswers[idx] = newAnswer
            } else {
                surveyAnswers.add(newAnswer)
            }

            answerChangeListener?.onAnswerChanged(uniqueId, newAnswer)
        } else {
            if (existingAnswer != null) {
                // The entry stays in surveyAnswers with only multipleChoiceAnswer cleared. The
                // listener is called with null, and only when such an entry exists.
                surveyAnswers[surveyAnswers.indexOf(existingAnswer)]
                    .multipleChoiceAnswer = null

                answerChangeListener?.onAnswerChanged(uniqueId, null)
            }
        }

        // This runs on both branches, so a deselect also clears every other selected option in the
        // owning container.
        answerContainer.deselectOtherMultipleChoiceOptions(optionContainer.uniqueId)
    }

    /**
     * Unlike the multiple-choice handler, this flips isSelected itself before reading it, so two
     * calls for one click cancel each other out.
     */
    fun onCheckboxOptionSelected(sender: View) {
        val optionContainer = sender as? AnswerCheckboxOptionContainer ?: return
        val answerContainer = optionContainer.answerContainer ?: return

        val question = answerContainer.question
        val optionText = optionContainer.optionLabel?.text?.trim()
        val selectedOption = question.options.firstOrNull { it.text.trim() == optionText }
            ?: return

        optionContainer.isSelected = !optionContainer.isSelected

        val questionTitle = question.title
        val existingAnswer = surveyAnswers.find { it.title == questionTitle }

        if (optionContainer.isSelected) {
            if (existingAnswer != null) {
                // Appends to the current list, or to an empty one if the list is null. For
                // example, ["A"] becomes ["A", "B"] when "B" is ticked.
                existingAnswer.checkboxesChoiceAnswers =
                    ((existingAnswer.checkboxesChoiceAnswers ?: emptyList()) + selectedOption.text).toMutableList()

                answerChangeListener?.onAnswerChanged(uniqueId, existingAnswer)
            } else {
                val newAnswer = Answer(
                    questionId = question.uniqueQuestionId,
                    title = questionTitle,
                    type = QuestionType.Checkboxes,
                    checkboxesChoiceAnswers = listOf(selectedOption.text),
                )
                surveyAnswers.add(newAnswer)

                answerChangeListener?.onAnswerChanged(uniqueId, newAnswer)
            }
        } else {
            if (existingAnswer != null) {
                // Drops every occurrence of the option's text. If the list is then empty, the
                // whole entry is removed from surveyAnswers.
                existingAnswer.checkboxesChoiceAnswers = existingAnswer.checkboxesChoiceAnswers?.filter {  it != selectedOption.text }
                    ?: emptyList()
                if (existingAnswer.checkboxesChoiceAnswers.isNullOrEmpty()) {
                    surveyAnswers.remove(existingAnswer)
                }
            }

            // Called even when nothing changed: it gets null if there was no entry, or the removed
            // entry if the list emptied.
            answerChangeListener?.onAnswerChanged(uniqueId, existingAnswer)
        }
    }

    //endregion

    //region TextWatcher Zone

    fun configureEditText(editText: EditText) {
        // Only afterTextChanged does work, and it passes the full current text. Each call adds
        // another watcher, so configuring the same EditText twice reports every edit twice.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

            override fun afterTextChanged(text: Editable?) {
                onTextAnswerChanged(text.toString())
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

        })
    }

    /**
     * Non-blank text updates the existing entry's textAnswer or adds a new TextAnswer entry. Blank
     * text (empty or whitespace only) removes the entry and reports null. For example, typing "a"
     * creates the entry and deleting back to "" removes it. Blank text with no entry does nothing
     * and does not call the listener.
     */
    private fun onTextAnswerChanged(text: String) {
        val index = surveyAnswers.indexOfFirst { it.title == question.title }
        if (index != -1) {
            if (text.isNotBlank()) {
                surveyAnswers[index].textAnswer = text
                answerChangeListener?.onAnswerChanged(uniqueId, surveyAnswers[index])
            } else {
                surveyAnswers.removeAt(index)
                answerChangeListener?.onAnswerChanged(uniqueId, null)
            }

        } else if (text.isNotBlank()) {
            val newAnswer = Answer(
                questionId = question.uniqueQuestionId,
                title = question.title,
                type = QuestionType.TextAnswer,
                textAnswer = text,
            )

            surveyAnswers.add(newAnswer)
            answerChangeListener?.onAnswerChanged(uniqueId, newAnswer)
        }
    }

    //endregion

    //region Creating views Zone

    fun createMultipleChoiceView(option: String, uniqueId: String): AnswerMultipleChoiceOptionContainer {
        // The row holds an image followed by a label, with margins of 16/12/16/8 dp. The label
        // text set here is what the selection handlers later trim-match against question.options.
        val optionContainer = AnswerMultipleChoiceOptionContainer(context)
        optionContainer.uniqueId = uniqueId

        val containerLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(margin16, margin12, margin16, margin8)
        }

        optionContainer.layoutParams = containerLayoutParams

        val optionTextView = TextView(optionContainer.context).apply {
            text = option
            textSize = 16f
            setTextColor(Color.WHITE)

            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(margin8, margin6, margin8, margin0)
            }
        }

        // The image view comes from the option container, and only its layout params are set here.
        val optionImageView = optionContainer.optionImageView
        optionImageView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(margin0, margin8, margin0, margin0)
        }

        optionContainer.optionLabel = optionTextView

        optionContainer.addView(optionImageView)
        optionContainer.addView(optionTextView)
        optionContainer.gravity = Gravity.START

        // The click hands toggling to the option container, passing the opposite of its current
        // selection.
        optionContainer.setOnClickListener {
            optionContainer.changeMultipleChoiceSelection(!optionContainer.isOptionSelected())
        }

        optionContainer.answerContainer = this
        multipleChoiceOptionContainers.add(optionContainer)

        return optionContainer
    }

    /**
     * Same layout as the multiple-choice row, except that the label spans the full width. The
     * click calls changeCheckboxSelection with no argument.
     */
    fun createCheckboxesView(option: String, uniqueId: String): AnswerCheckboxOptionContainer {
        val optionContainer = AnswerCheckboxOptionContainer(context)
        optionContainer.uniqueId = uniqueId

        val containerLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(margin16, margin12, margin16, margin8)
        }

        optionContainer.layoutParams = containerLayoutParams

        val optionTextView = TextView(optionContainer.context).apply {
            text = option
            textSize = 16f
            setTextColor(Color.WHITE)

            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(margin8, margin6, margin8, margin0)
            }
        }

        val optionImageView = optionContainer.optionImageView
        optionImageView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(margin0, margin8, margin0, margin0)
        }

        optionContainer.optionLabel = optionTextView

        optionContainer.addView(optionImageView)
        optionContainer.addView(optionTextView)
        optionContainer.gravity = Gravity.START

        optionContainer.setOnClickListener {
            optionContainer.changeCheckboxSelection()
        }

        optionContainer.answerContainer = this
        checkboxOptionContainers.add(optionContainer)

        return optionContainer
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel. For example, 6 dp at density
     * 2.625 gives 15.75 + 0.5 = 16.25, which becomes 16.
     */
    private fun dpToPixels(dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * Repeats much of AnswerEditText's own styling and sets margins of 16/12/16/12 dp. Because the
     * result is stored in textAnswerEditText, only the most recently created field stays
     * referenced there.
     */
    fun createAnswerEditText(uniqueId: String): AnswerEditText {
        val editText = AnswerEditText(context)
        editText.uniqueId = uniqueId

        val containerLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(margin16, margin12, margin16, margin12)
        }

        editText.layoutParams = containerLayoutParams
        editText.minLines = 3
        editText.textSize = 16f
        editText.setTextColor(Color.WHITE)
        editText.background = ContextCompat.getDrawable(editText.context, R.drawable.rounded_dark_gray2d_gray_border)
        editText.gravity = Gravity.TOP or Gravity.START
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE

        editText.isVerticalScrollBarEnabled = true
        editText.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
        // Without this call, typing would never reach onTextAnswerChanged or update surveyAnswers.
        configureEditText(editText)

        textAnswerEditText = editText

        return editText
    }

    /**
     * Skips the option whose uniqueId matches and calls setToFalse only on options that are
     * currently selected.
     */
    fun deselectOtherMultipleChoiceOptions(selectedOptionUniqueId: String) {
        multipleChoiceOptionContainers.forEach {
            if (it.uniqueId != selectedOptionUniqueId && it.isOptionSelected()) {
                it.setToFalse()
            }
        }
    }

    //endregion
}
