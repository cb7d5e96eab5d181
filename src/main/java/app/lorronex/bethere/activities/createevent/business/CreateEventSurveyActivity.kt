package app.lorronex.bethere.activities.createevent.business

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import app.lorronex.bethere.R
import app.lorronex.bethere.model.Option
import app.lorronex.bethere.model.Question
import app.lorronex.bethere.model.QuestionType
import app.lorronex.bethere.utils.dpToPixels
import java.util.UUID

/**
 * Request code for results coming back from the survey creation screen.
 */
const val RequestCodeCreateEventSurveyActivity = 21

/**
 * Survey editor of event creation. It reads "surveyQuestions" from the "surveyQuestionsBundle" extra
 * and, on Done, returns the kept questions the same way with RESULT_OK. Cancel returns no result.
 */
class CreateEventSurveyActivity : AppCompatActivity(), QuestionContainerDelegate {

    private var surveyQuestions = ArrayList<Question>()
    private lateinit var mainLinearLayout: LinearLayout
    private lateinit var addQuestionButton: LinearLayout
    private lateinit var doneButton: Button
    private lateinit var cancelButton: Button
    private var surveyQuestionContainers = ArrayList<QuestionContainer>()
    private val usedQuestionContainerUniqueIds = mutableSetOf<String>()
    private val usedOptionViewUniqueIds = mutableSetOf<String>()
    private var allDropdownButtons = ArrayList<DropDownButton>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event_survey)

        val bundle = intent.getBundleExtra("surveyQuestionsBundle")
        (bundle?.getSerializable("surveyQuestions") as ArrayList<Question>?)?.let { surveyQuestions = it }

        setupViews()
        setupListeners()
        // The screen never opens with zero questions. An empty list gets one blank multiple-choice
        // question with one blank option.
        if (surveyQuestions.size < 1) {
            addQuestionButtonTapped()
        } else {
            for (question in surveyQuestions) {
                addNewQuestionContainer(question)
            }
        }
    }

    private fun setupViews() {
        cancelButton = findViewById(R.id.cancel_button_CreateEventSurveyActivity)
        mainLinearLayout = findViewById(R.id.mainLinearLayout_CreateEventSurveyActivity)
        addQuestionButton = findViewById(R.id.addQuestion_linearLayout_CreateEventSurveyActivity)
        doneButton = findViewById(R.id.done_button_CreateEventSurveyActivity)
    }

    private fun setupListeners() {
        cancelButton.setOnClickListener { closeActivity() }
        doneButton.setOnClickListener { handleDone() }
        addQuestionButton.setOnClickListener { addQuestionButtonTapped() }
    }

    private fun closeActivity() {
        finish()
        overridePendingTransition(R.anim.none, R.anim.slide_to_bottom)
    }

    private fun handleDone() {
        val filteredQuestions = ArrayList<Question>()
        var hasDuplicateTitle = false
        val duplicateTitlesSet = mutableSetOf<String>()
        var hasNoOptions = false
        var questionHasNoTitle = false
        var questionHasEmptyOption = false
        var hasDuplicateOptions = false
        var numberId = 1
        for (question in surveyQuestions) {
            // Kept questions are numbered 1..n without gaps; untitled questions with only empty
            // options are dropped silently.
            question.numberId = numberId
            if (question.title.isEmpty()) {
                if (question.options.any { it.text.isNotEmpty() }) {
                    questionHasNoTitle = true
                }
            } else {
                if (duplicateTitlesSet.contains(question.title)) {
                    hasDuplicateTitle = true
                    break
                } else {
                    duplicateTitlesSet.add(question.title)
                }

                if (question.type == QuestionType.MultipleChoice || question.type == QuestionType.Checkboxes) {
                    if (question.options.isEmpty() || question.options.all { it.text.isEmpty() }) {
                        hasNoOptions = true
                        continue
                    } else if (question.options.any { it.text.trim().isEmpty() }) {
                        questionHasEmptyOption = true
                        continue
                    }

                    val duplicateOptionsSet = mutableSetOf<String>()
                    for (option in question.options) {
                        val trimmedText = option.text.trim()
                        if (duplicateOptionsSet.contains(trimmedText)) {
                            hasDuplicateOptions = true
                            break
                        } else if (trimmedText.isNotEmpty()) {
                            duplicateOptionsSet.add(trimmedText)
                        }
                    }
                    if (hasDuplicateOptions) { break }
                }

                filteredQuestions.add(question)
                numberId = numberId + 1
            }
        }

        // Only one message is shown; the first set flag in this order wins.
        if (questionHasNoTitle) {
            showErrorViewWithMessage(getString(R.string.create_survey_error_noTitle))
        } else if (hasDuplicateTitle) {
            showErrorViewWithMessage(getString(R.string.create_survey_error_duplicateTitle))
        } else if (hasNoOptions) {
            showErrorViewWithMessage(getString(R.string.create_survey_error_noOptions))
        } else if (questionHasEmptyOption) {
            showErrorViewWithMessage(getString(R.string.create_survey_error_noEmptyOptions))
        } else if (hasDuplicateOptions) {
            showErrorViewWithMessage(getString(R.string.create_survey_error_errorDuplicateOptions))
        } else {
            val bundle = Bundle().apply {
                putSerializable("surveyQuestions", filteredQuestions)
            }
            val intent = Intent().apply {
                putExtra("surveyQuestionsBundle", bundle)
            }
            setResult(RESULT_OK, intent)
            closeActivity()
        }
    }

    private fun showErrorViewWithMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun addQuestionButtonTapped() {
        val questionId = generateUniqueQuestionId()
        val optionId = generateUniqueOptionId(questionId)
        val question = Question(questionId, "", QuestionType.MultipleChoice, arrayListOf(Option(optionId, "")))
        surveyQuestions.add(question)
        addNewQuestionContainer(question)
    }

    /**
     * Ids are tracked in a set owned by this screen, and a collision generates a new id.
     */
    private fun generateUniqueQuestionId(): String {
        var uniqueQuestionId: String
        do {
            uniqueQuestionId = "QUESTION${UUID.randomUUID()}"
        } while (usedQuestionContainerUniqueIds.contains(uniqueQuestionId))

        usedQuestionContainerUniqueIds.add(uniqueQuestionId)
        return uniqueQuestionId
    }

    /**
     * The question id is the prefix, so removeOptionWith can find the owning container from the
     * option id alone.
     */
    private fun generateUniqueOptionId(uniqueQuestionId: String): String {
        var uniqueOptionId: String
        do {
            uniqueOptionId = "${uniqueQuestionId}OPTION${UUID.randomUUID()}"
        } while (usedOptionViewUniqueIds.contains(uniqueOptionId))

        usedOptionViewUniqueIds.add(uniqueOptionId)
        return uniqueOptionId
    }

    private fun addNewQuestionContainer(question: Question) {
        // Inserting at childCount - 1 keeps the add question button, the last child, at the
        // bottom.
        val addQuestionButtonIndex = mainLinearLayout.childCount - 1
        val questionContainer = createQuestionContainer(question, surveyQuestionContainers.size)
        val questionContainerLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        questionContainerLayoutParams.topMargin = dpToPixels(16F)
        questionContainer.layoutParams = questionContainerLayoutParams
        mainLinearLayout.addView(questionContainer, addQuestionButtonIndex)
        // Same order as surveyQuestions, so an index means the same question in both lists.
        surveyQuestionContainers.add(questionContainer)

        for (container in surveyQuestionContainers) {
            container.internalLinearLayout.bringToFront()
        }
    }

    private fun createQuestionContainer(question: Question, questionContainerIndex: Int): QuestionContainer {
        val defaultMargin = dpToPixels(16F)
        val smallMargin = dpToPixels(8F)
        val iconSize = dpToPixels(24F)
        val editTextHeight = dpToPixels(40F)

        val questionLinearLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(defaultMargin, defaultMargin, defaultMargin, defaultMargin)
            background = ContextCompat.getDrawable(context, R.drawable.rounded_dark_gray2d)
        }

        val questionTitleEditText = EditText(this).apply {
            setText(question.title)
            hint = context.getString(R.string.create_survey_untitledQuestion)
            setTextColor(Color.WHITE)
            setHintTextColor(getColor(R.color.placeholderGray))
            textSize = 16f
            setBackgroundResource(0)
        }

        val deleteButton = QuestionTrashButton(this).apply {
            background = ContextCompat.getDrawable(context, R.drawable.trash)
            // Only the first question has no delete action; INVISIBLE keeps its icon slot.
            if (questionContainerIndex > 0) {
                setOnClickListener { questionTrashButtonTapped(it) }
            } else {
                visibility = View.INVISIBLE
            }
        }

        val questionTitleLinearLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(questionTitleEditText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(deleteButton, LinearLayout.LayoutParams(iconSize, iconSize).apply { leftMargin = smallMargin })
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            gravity = Gravity.CENTER_VERTICAL
        }

        // Dropdown for question types
        val questionTypeDropDown = DropDownButton(this, null, 0, question.type).apply {
            allDropdownButtons.add(this)
        }

        questionLinearLayout.addView(questionTitleLinearLayout)
        questionLinearLayout.addView(questionTypeDropDown, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            editTextHeight
        ).apply { topMargin = smallMargin })

        val questionTypesRecyclerView = OptionTypeRecyclerView(this).apply {
            layoutManager = LinearLayoutManager(context)
            background = ContextCompat.getDrawable(context, R.drawable.rounded_gray69)
            adapter = QuestionTypeAdapter(context, QuestionType.values().toList(), this) { newQuestionType, optionTypeRecyclerView ->
                val linkedQuestionIndex = surveyQuestionContainers.indexOfFirst { it.uniqueQuestionId == optionTypeRecyclerView.linkedQuestionContainer?.uniqueQuestionId }
                // -1 means the linked container has been removed, and the tap is then ignored.
                if (linkedQuestionIndex != -1) {
                    val linkedQuestion = surveyQuestionContainers[linkedQuestionIndex]
                    resetQuestionContainerViews(linkedQuestion)
                    val linkedDropDown = optionTypeRecyclerView.linkedQuestionContainer?.dropDownButton
                    linkedDropDown?.questionType = newQuestionType
                    linkedDropDown?.updateForQuestionType()
                    // Options are cleared so the new answer view starts with one blank option.
                    surveyQuestions[linkedQuestionIndex].type = newQuestionType
                    surveyQuestions[linkedQuestionIndex].options = arrayListOf()
                    linkedQuestion.question.type = newQuestionType
                    linkedQuestion.question.options = arrayListOf()

                    when (newQuestionType) {
                        QuestionType.MultipleChoice -> questionLinearLayout.addView(createOptionsView(linkedQuestion, R.drawable.circle))
                        QuestionType.Checkboxes -> questionLinearLayout.addView(createOptionsView(linkedQuestion, R.drawable.square))
                        QuestionType.TextAnswer -> questionLinearLayout.addView(createTextView(linkedQuestion))
                    }

                    optionTypeRecyclerView.visibility = View.GONE
                    addQuestionButton.isEnabled = true
                }
            }
            visibility = View.GONE
        }

        questionLinearLayout.addView(questionTypesRecyclerView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = smallMargin })

        // Links the dropdown, type list and trash button back to this container so their handlers
        // can find the question by id.
        val questionContainer = QuestionContainer(this, question, questionTypeDropDown, questionTypesRecyclerView).apply {
            questionTypeDropDown.linkedQuestionContainer = this
            questionTypesRecyclerView.linkedQuestionContainer = this
            questionTypeDropDown.linkedRecyclerView = questionTypesRecyclerView
            deleteButton.linkedQuestionContainer = this
        }

        when (question.type) {
            QuestionType.MultipleChoice -> questionLinearLayout.addView(createOptionsView(questionContainer, R.drawable.circle))
            QuestionType.Checkboxes -> questionLinearLayout.addView(createOptionsView(questionContainer, R.drawable.square))
            QuestionType.TextAnswer -> questionLinearLayout.addView(createTextView(questionContainer))
        }

        questionContainer.configureQuestionTitleEditText(questionTitleEditText)
        questionContainer.addView(questionLinearLayout)
        questionContainer.delegate = this
        return questionContainer
    }

    /**
     * Removes the answer views of the container so views of another question type can replace
     * them.
     */
    private fun resetQuestionContainerViews(questionContainer: QuestionContainer) {
        questionContainer.optionsWithButtonStackView?.removeAllViews()
        questionContainer.optionsWithButtonStackView = null
        questionContainer.addOptionButton?.visibility = View.GONE
        questionContainer.addOptionButton = null
        questionContainer.optionsStackView?.removeAllViews()
        questionContainer.optionsStackView = null
        questionContainer.textAnswerView?.visibility = View.GONE
        questionContainer.textAnswerView = null
    }

    private fun createTextView(questionContainer: QuestionContainer): TextView {
        val textView = TextView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPixels(40F)
            ).apply { topMargin = dpToPixels(8F) }
            setPadding(dpToPixels(8F), dpToPixels(4F), dpToPixels(8F), dpToPixels(4F))
            background = ContextCompat.getDrawable(context, R.drawable.rounded_dark_gray2d_gray_border)
            text = context.getString(R.string.create_survey_questionType_textAnswer)
            setTextColor(getColor(R.color.placeholderGray))
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
        }
        questionContainer.textAnswerView = textView
        return textView
    }

    /**
     * Options of a multiple-choice (circle marker) or checkboxes (square marker) question, with
     * the "Add option" button below them.
     */
    private fun createOptionsView(questionContainer: QuestionContainer, markerDrawableId: Int): LinearLayout {
        val questionLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        val optionsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        val imageDrawable = ContextCompat.getDrawable(this, markerDrawableId)

        // Starts with an empty option if no options exist
        if (questionContainer.question.options.isEmpty()) {
            questionContainer.question.options.add(Option(generateUniqueOptionId(questionContainer.uniqueQuestionId), ""))
        }
        for (option in questionContainer.question.options) {
            optionsLayout.addView(createOptionView(option, imageDrawable, questionContainer))
        }

        val addOptionButton = createAddOptionButton {
            val newOption = Option(generateUniqueOptionId(questionContainer.uniqueQuestionId), "")
            questionContainer.question.options.add(newOption)
            optionsLayout.addView(createOptionView(newOption, imageDrawable, questionContainer))
        }

        questionLayout.addView(optionsLayout)
        questionLayout.addView(addOptionButton)
        questionContainer.addOptionButton = addOptionButton
        questionContainer.optionsStackView = optionsLayout
        questionContainer.optionsWithButtonStackView = questionLayout
        questionContainer.textAnswerView = null

        return questionLayout
    }

    private fun createAddOptionButton(onClick: () -> Unit): Button {
        return AppCompatButton(this).apply {
            text = context.getString(R.string.create_survey_addOption)
            textSize = 16f
            isAllCaps = false

            val plusDrawable = ContextCompat.getDrawable(context, R.drawable.ic_plus)?.apply {
                setTint(getColor(R.color.white))
            }
            setCompoundDrawablesWithIntrinsicBounds(plusDrawable, null, null, null)
            compoundDrawablePadding = 16
            setPadding(8, 8, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
            setOnClickListener { onClick() }
            setBackgroundResource(0)
            setTextColor(getColor(R.color.white))
        }
    }

    private fun createOptionView(option: Option, imageDrawable: Drawable?, questionContainer: QuestionContainer): OptionView {
        val iconSize = dpToPixels(24F)

        val optionView = OptionView(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPixels(8F) }
            uniqueOptionId = option.uniqueOptionId
            gravity = Gravity.CENTER_VERTICAL
        }

        val optionImageView = ImageView(this).apply {
            setImageDrawable(imageDrawable)
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
        }

        val optionEditText = OptionEditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = dpToPixels(8F)
                rightMargin = dpToPixels(8F)
            }
            setBackgroundResource(0)
            setText(option.text)
            setTextColor(Color.WHITE)
            textSize = 16f
            uniqueOptionId = option.uniqueOptionId
        }
        questionContainer.configureOptionEditText(optionEditText)

        optionView.addView(optionImageView)
        optionView.addView(optionEditText)

        // A delete button for all but the first option
        if (questionContainer.question.options.firstOrNull()?.uniqueOptionId != option.uniqueOptionId) {
            val deleteButton = OptionTrashButton(this).apply {
                background = ContextCompat.getDrawable(context, R.drawable.trash)
                uniqueOptionId = option.uniqueOptionId
                setOnClickListener { optionTrashButtonTapped(it) }
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            }
            optionView.addView(deleteButton)
        }

        return optionView
    }

    private fun questionTrashButtonTapped(view: View) {
        val trashButton = view as? QuestionTrashButton ?: return
        trashButton.linkedQuestionContainer?.uniqueQuestionId?.let { removeQuestionWith(it) }
    }

    private fun removeQuestionWith(uniqueQuestionId: String) {
        val questionContainerIndex = surveyQuestionContainers.indexOfFirst { it.uniqueQuestionId == uniqueQuestionId }
        if (questionContainerIndex == -1) return

        // surveyQuestions and surveyQuestionContainers are parallel, so both change together.
        surveyQuestions.removeAt(questionContainerIndex)
        usedQuestionContainerUniqueIds.remove(uniqueQuestionId)
        val questionContainerToRemove = surveyQuestionContainers.removeAt(questionContainerIndex)
        mainLinearLayout.removeView(questionContainerToRemove)

        allDropdownButtons.removeAll { it.linkedQuestionContainer?.uniqueQuestionId == uniqueQuestionId }
    }

    private fun optionTrashButtonTapped(view: View) {
        val trashButton = view as? OptionTrashButton ?: return
        removeOptionWith(trashButton.uniqueOptionId)
    }

    private fun removeOptionWith(optionUniqueIdToRemove: String) {
        // Option ids have the form "<questionId>OPTION<uuid>", so the first part is the owning
        // question id.
        val strings = optionUniqueIdToRemove.split("OPTION")
        if (strings.size != 2) return

        val questionContainer = surveyQuestionContainers.find { it.uniqueQuestionId == strings[0] } ?: return

        val optionDataToRemoveIndex = questionContainer.question.options.indexOfFirst { it.uniqueOptionId == optionUniqueIdToRemove }
        if (optionDataToRemoveIndex == -1) {
            Log.d("Option Removal", "Could not find option with uniqueOptionId $optionUniqueIdToRemove")
            return
        }
        questionContainer.question.options.removeAt(optionDataToRemoveIndex)

        val optionsStackView = questionContainer.optionsStackView ?: return
        optionsStackView.children.filterIsInstance<OptionView>()
            .firstOrNull { it.uniqueOptionId == optionUniqueIdToRemove }
            ?.let { optionsStackView.removeView(it) }
    }

    override fun questionTitleDidChange(questionContainer: QuestionContainer, newTitle: String) {
        surveyQuestions.firstOrNull { it.uniqueQuestionId == questionContainer.uniqueQuestionId }?.title = newTitle
    }

    override fun questionOptionDidChange(questionContainer: QuestionContainer, uniqueOptionId: String, newOption: Option) {
        surveyQuestions.firstOrNull { it.uniqueQuestionId == questionContainer.uniqueQuestionId }
            ?.options?.firstOrNull { it.uniqueOptionId == uniqueOptionId }
            ?.text = newOption.text
    }
}
