/*
 * A vertical LinearLayout that stands for one survey question in the editor: it holds the
 * Question, its type DropDownButton and a linked RecyclerView, and turns text edits into calls on
 * delegate. The configure methods attach watchers to the title and option fields; after every edit
 * the full current text goes to delegate, which updates the model. Options are matched to model
 * entries by their uniqueOptionId strings.
 */
package app.lorronex.bethere.activities.createevent.business

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.model.Option
import app.lorronex.bethere.model.Question

class QuestionContainer(context: Context, question: Question, dropDownButton: DropDownButton,
                        linkedRecyclerView: RecyclerView) : LinearLayout(context) {

    val internalLinearLayout = LinearLayout(context)

    // Identifies the question model this container represents
    var uniqueQuestionId: String = ""
    var delegate: QuestionContainerDelegate? = null

    var optionsStackView: LinearLayout? = null
    var optionsWithButtonStackView: LinearLayout? = null
    var addOptionButton: Button? = null

    val linkedRecyclerView: RecyclerView = linkedRecyclerView

    val question: Question = question
    val dropDownButton: DropDownButton = dropDownButton

    var textAnswerView: TextView? = null

    init {
        // uniqueQuestionId is copied from the question once; later changes to either side are not
        // synced.
        uniqueQuestionId = question.uniqueQuestionId
        orientation = VERTICAL
        internalLinearLayout.orientation = VERTICAL
        addView(internalLinearLayout)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Each call adds another watcher, so configuring the same EditText twice reports every change
     * twice; with no delegate, edits are dropped.
     */
    fun configureQuestionTitleEditText(editText: EditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                delegate?.questionTitleDidChange(questionContainer = this@QuestionContainer,
                        newTitle = s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun configureOptionEditText(editText: OptionEditText) {
        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The option is built from the field's uniqueOptionId at edit time, so that id
                // must be set before the user types.
                val option = Option(uniqueOptionId = editText.uniqueOptionId,
                                    text = s.toString())
                delegate?.questionOptionDidChange(questionContainer = this@QuestionContainer,
                                                  uniqueOptionId = editText.uniqueOptionId,
                                                  newOption = option)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }
}
