/*
 * Lets the user edit an event's list of survey questions. It reads a serialized list of Question
 * objects from the fragment arguments and builds one nested QuestionContainer view per question,
 * inserting each container just before the last child of the main layout. Three things stay in
 * step by position: surveyQuestions, surveyQuestionContainers and the order in which containers
 * were inserted. Deleting a question and changing its type both look up an index in one list and
 * use it in the other. Title and option edits come back through the QuestionContainerDelegate
 * callbacks and are written into surveyQuestions by uniqueQuestionId. Done validates the list,
 * numbers the kept questions, passes them to editEventSurveyFragmentInterface and closes the
 * screen.
 */
package app.lorronex.bethere.fragments.business.editevent

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager

import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.business.DropDownButton
import app.lorronex.bethere.activities.createevent.business.OptionEditText
import app.lorronex.bethere.activities.createevent.business.OptionTrashButton
import app.lorronex.bethere.activities.createevent.business.OptionTypeRecyclerView
import app.lorronex.bethere.activities.createevent.business.OptionView
import app.lorronex.bethere.activities.createevent.business.QuestionContainer
import app.lorronex.bethere.activities.createevent.business.QuestionContainerDelegate
import app.lorronex.bethere.activities.createevent.business.QuestionTrashButton
import app.lorronex.bethere.activities.createevent.business.QuestionTypeAdapter
import app.lorronex.bethere.model.Option
import app.lorronex.bethere.model.Question
import app.lorronex.bethere.model.QuestionType
import app.lorronex.bethere.utils.dpToPixels

import java.util.UUID

/**
 * Acts as the delegate for every QuestionContainer it builds, so text edits inside a container
 * reach surveyQuestions through questionTitleDidChange and questionOptionDidChange.
 */
class EditEventSurveyFragment : Fragment(), QuestionContainerDelegate {

    /**
     * The data model that handleDone validates. Entry i belongs to surveyQuestionContainers entry
     * i; removeQuestionWith and the type-change callback depend on that alignment. onCreate
     * replaces this list with the one from the arguments.
     */
    private var surveyQuestions = ArrayList<Question>()
    private lateinit var mainLinearLayout : LinearLayout
    private lateinit var addQuestionButton : LinearLayout
    private lateinit var doneButton : Button
    private lateinit var cancelButton : Button
    /**
     * Containers in creation order. The size of this list is the index passed to
     * createQuestionContainer, so the first container created gets index 0.
     */
    private var surveyQuestionContainers = ArrayList<QuestionContainer>()
    /**
     * Holds every question id handed out by generateUniqueQuestionId. removeQuestionWith takes an
     * id out again when its question is deleted.
     */
    private val usedQuestionContainerUniqueIds = mutableSetOf<String>()
    /**
     * Holds every option id handed out. Nothing in this class removes entries, so ids of deleted
     * options and questions stay reserved.
     */
    private val usedOptionViewUniqueIds = mutableSetOf<String>()
    /**
     * Each question's type dropdown is added here when the question is built. removeQuestionWith
     * drops the entry whose linked container has the deleted id.
     */
    private var allDropdownButtons = ArrayList<DropDownButton>()
    /**
     * Must be set through useInterface before Done is tapped, because handleDone calls it without
     * checking whether it was initialized.
     */
    lateinit var editEventSurveyFragmentInterface : EditEventSurveyFragmentInterface

    fun useInterface(adapterInterface: EditEventSurveyFragmentInterface) {
        editEventSurveyFragmentInterface = adapterInterface
    }

    /**
     * Reads back the list that newInstance stored under the same key. If the fragment has no
     * arguments, surveyQuestions stays empty and onCreateView seeds it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast is unchecked: the element type is not verified at runtime.
            surveyQuestions = it.getSerializable("surveyQuestions") as ArrayList<Question>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_edit_event_survey, container, false)

        // setupViews must run first, because the listeners and addNewQuestionContainer use the
        // lateinit views it assigns.
        setupViews(view)
        setupListeners()
        println("surveyQuestions are ${surveyQuestions.size}")
        // An empty list gets one blank MultipleChoice question with one blank option, so the
        // editor never opens with no question in it.
        if (surveyQuestions.size < 1) {
            // Start with one empty question
            val questionId = generateUniqueQuestionId()
            // The option id is built from the question id, which removeOptionWith later depends on
            // to find the owning question.
            val optionId = generateUniqueOptionId(questionId)
            val newOption = Option(optionId, "")
            val firstQuestion = Question(questionId, "", QuestionType.MultipleChoice, arrayListOf(newOption))
            surveyQuestions.add(firstQuestion)
            addNewQuestionContainer(firstQuestion)
        } else {
            // Existing questions are rebuilt in list order, which keeps container indices aligned
            // with surveyQuestions.
            addSurveyQuestions()
        }

        return view
    }

    /**
     * Looks up the four views from the inflated layout. Their ids must exist in
     * fragment_edit_event_survey.
     */
    private fun setupViews(view: View) {
        cancelButton = view.findViewById<Button>(R.id.cancel_button_EditEventSurveyFragment)
        mainLinearLayout = view.findViewById<LinearLayout>(R.id.mainLinearLayout_EditEventSurveyFragment)
        addQuestionButton = view.findViewById<LinearLayout>(R.id.addQuestion_linearLayout_EditEventSurveyFragment)
        doneButton = view.findViewById<Button>(R.id.done_button_EditEventSurveyFragment)
    }

    private fun setupListeners() {
        cancelButton.setOnClickListener {
            closeFragment()
        }

        doneButton.setOnClickListener {
            handleDone()
        }

        addQuestionButton.setOnClickListener {
            addQuestionButtonTapped()
        }
    }

    /**
     * Pops this fragment if the host's back stack has entries and otherwise finishes the host.
     * Both branches cast context to FragmentActivity, so the fragment must be hosted by one.
     */
    private fun closeFragment() {
        val fragmentManager = (context as FragmentActivity).supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            (context as FragmentActivity).finish() // Fallback to finishing the activity if there's no fragment on the back stack
        }
    }

    /**
     * Checks every question, collects the valid ones and reports at most one error toast, in a
     * fixed priority order. Nothing is sent when any error flag is set. A question whose title is
     * empty and whose options are all empty is dropped silently instead of raising an error.
     */
    private fun handleDone() {
        // Only questions that pass every check are added here, in their original order.
        var filteredQuestions = ArrayList<Question>()
        var hasDuplicateTitle = false
        var duplicateTitlesSet = mutableSetOf<String>()
        var hasNoOptions = false
        var questionHasNoTitle = false
        var questionHasEmptyOption = false
        var hasDuplicateOptions = false
        // Every visited question gets the current number, but the number advances only when a
        // question is kept. For titles "A", "", "B" this gives A=1, the blank question 2 and B=2.
        var numberId = 1
        for (question in surveyQuestions) {
            question.numberId = numberId
            // An untitled question is an error only if some option has text. An untitled question
            // with no options, such as a TextAnswer one, is skipped without an error.
            if (question.title.isEmpty()) {
                if (question.options.any { it.text.isNotEmpty() }) {
                    questionHasNoTitle = true
                }
            } else {
                // A repeated title stops the whole loop, so questions after it are never checked
                // or numbered again.
                if (duplicateTitlesSet.contains(question.title)) {
                    hasDuplicateTitle = true
                    break
                } else {
                    duplicateTitlesSet.add(question.title)
                }

                // Option checks apply only to MultipleChoice and Checkboxes. A titled TextAnswer
                // question goes straight to filteredQuestions.
                if (question.type == QuestionType.MultipleChoice || question.type == QuestionType.Checkboxes) {
                    if (question.options.isEmpty()) {
                        hasNoOptions = true
                        continue
                    } else if (question.options.all { it.text.isEmpty() }) {
                        hasNoOptions = true
                        continue
                    } else if (question.options.any { it.text.trim().isEmpty() }) {
                        // question has an empty option
                        questionHasEmptyOption = true
                        // Each continue drops only this question and keeps checking the rest, so
                        // several option errors can be found in one pass.
                        continue
                    }
                }
                if (question.type == QuestionType.MultipleChoice || question.type == QuestionType.Checkboxes) {
                    // Duplicates are compared after trimming: "Yes" and " Yes " count as the same
                    // option.
                    var duplicateOptionsSet = mutableSetOf<String>()
                    for (option in question.options) {
                        val trimmedText = option.text.trim()
                        if (duplicateOptionsSet.contains(trimmedText)) {
                            hasDuplicateOptions = true
                            break
                        } else if (trimmedText.isNotEmpty()) {
                            duplicateOptionsSet.add(trimmedText)
                        }
                    }
                    // A duplicate option ends the outer loop too, just like a duplicate title.
                    if (hasDuplicateOptions) { break }
                }

                filteredQuestions.add(question)
                numberId = numberId + 1
            }
        }

        // When several flags are set, the message follows this order: missing title, duplicate
        // title, no options, empty option, duplicate options.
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
        } else if (filteredQuestions.isEmpty()) {
            editEventSurveyFragmentInterface.handleSendSurveyQuestions(filteredQuestions)
            closeFragment()
        } else {
            editEventSurveyFragmentInterface.handleSendSurveyQuestions(filteredQuestions)
            closeFragment()
        }
    }

    private fun showErrorViewWithMessage(message : String) {
        // Uses requireActivity, so this must run while the fragment is attached.
        Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show()
    }

    /**
     * Appends the same seed that onCreateView uses for an empty survey: a MultipleChoice question
     * with one blank option. The model is updated before the view is added.
     */
    private fun addQuestionButtonTapped() {
        val questionId = generateUniqueQuestionId()
        val optionId = generateUniqueOptionId(questionId)
        val newOption = Option(optionId, "")
        val question = Question(questionId, "", QuestionType.MultipleChoice, arrayListOf(newOption))
        surveyQuestions.add(question)
        addNewQuestionContainer(question)
    }

    /**
     * Builds "QUESTION" followed by a random UUID and retries while the id is already registered,
     * then registers it before returning.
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
     * Builds the owning question id, then "OPTION", then a random UUID. Java's UUID text uses
     * lowercase hex and hyphens only, so "OPTION" occurs exactly once. That lets removeOptionWith
     * split on it and get back exactly two parts, the first being the question id.
     */
    public fun generateUniqueOptionId(uniqueQuestionId: String): String {
        var uniqueOptionId: String
        do {
            uniqueOptionId = "${uniqueQuestionId}OPTION${UUID.randomUUID()}"
        } while (usedOptionViewUniqueIds.contains(uniqueOptionId))

        usedOptionViewUniqueIds.add(uniqueOptionId)
        return uniqueOptionId
    }

    /**
     * Builds one container per stored question, in order, so container i matches
     * surveyQuestions[i].
     */
    private fun addSurveyQuestions() {
        for (question in surveyQuestions) {
            addNewQuestionContainer(question)
        }
    }

    /**
     * Inserts the new container at childCount - 1, just before the main layout's current last
     * child, which therefore stays at the bottom. With one child in the layout, the first
     * container goes in at index 0.
     */
    private fun addNewQuestionContainer(question : Question) {
        println("addNewQuestionContainer question is ${question.title}")
        val addQuestionButtonIndex = mainLinearLayout.childCount - 1
        // Passing the current container count makes the first container created get index 0, which
        // hides its trash button.
        val questionContainer = createQuestionContainer(question, surveyQuestionContainers.size)
        val questionContainerLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        questionContainerLayoutParams.topMargin = dpToPixels(16F)
        questionContainer.layoutParams = questionContainerLayoutParams
        mainLinearLayout.addView(questionContainer, addQuestionButtonIndex)
        surveyQuestionContainers.add(questionContainer)

        // Calls bringToFront on each container's internalLinearLayout in list order, which moves
        // each one to the end of its own parent's child order.
        for (container in surveyQuestionContainers) {
            container.internalLinearLayout.bringToFront()
        }
    }

    /**
     * Builds the view tree for one question: a padded vertical layout holding a title row
     * (weighted EditText plus trash icon), the type dropdown, a hidden type list, and then a body
     * for the current type. The dropdown, type list and trash button are all linked back to the
     * returned container.
     */
    private fun createQuestionContainer(question: Question, questionContainerIndex: Int) : QuestionContainer {
        val defaultMargin = dpToPixels(16F)
        val smallMargin = dpToPixels(8F)
        val iconSize = dpToPixels(24F)
        val editTextHeight = dpToPixels(40F)

        val questionLinearLayout = LinearLayout(requireActivity()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(defaultMargin, defaultMargin, defaultMargin, defaultMargin)
            background = ContextCompat.getDrawable(context, R.drawable.rounded_dark_gray2d)
        }

        val questionTitleEditText = EditText(requireActivity()).apply {
            println("question.title is " + question.title)
            setText(question.title)
            hint = context.getString(R.string.create_survey_untitledQuestion)
            setTextColor(Color.WHITE)
            setHintTextColor(requireActivity().getColor(R.color.placeholderGray))
            textSize = 16f
            setBackgroundResource(0)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val deleteButton = QuestionTrashButton(requireActivity()).apply {
            background = ContextCompat.getDrawable(context, R.drawable.trash)
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply { leftMargin = smallMargin }
            // Only the container with index 0 gets no click listener and is made INVISIBLE rather
            // than GONE. It still takes up space, so its title row keeps the same width as the
            // others, but the first-created question cannot be deleted.
            if (questionContainerIndex > 0) {
                setOnClickListener { questionTrashButtonTapped(it) }
            } else {
                visibility = View.INVISIBLE
            }
        }

        val questionTitleLinearLayout = LinearLayout(requireActivity()).apply {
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
        val questionTypeDropDown = DropDownButton(requireActivity(), null, 0, question.type).apply {
            // Registered so removeQuestionWith can drop it when its question is deleted.
            allDropdownButtons.add(this)
        }

        questionLinearLayout.addView(questionTitleLinearLayout)
        questionLinearLayout.addView(questionTypeDropDown, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            editTextHeight
        ).apply { topMargin = smallMargin })

        // Lists every QuestionType value and starts hidden. The selection callback finds the
        // container by the linked container's uniqueQuestionId, not by a captured index, so it
        // still works after earlier questions have been removed.
        val questionTypesRecyclerView = OptionTypeRecyclerView(requireActivity()).apply {
            layoutManager = LinearLayoutManager(requireActivity())
            background = ContextCompat.getDrawable(context, R.drawable.rounded_gray69)
            adapter = QuestionTypeAdapter(context, QuestionType.values().toList(), this) { newQuestionType, optionTypeRecyclerView ->
                val linkedQuestionIndex = surveyQuestionContainers.indexOfFirst { it.uniqueQuestionId == optionTypeRecyclerView.linkedQuestionContainer?.uniqueQuestionId }
                if (linkedQuestionIndex != -1) {
                    val linkedQuestion = surveyQuestionContainers[linkedQuestionIndex]
                    // The old body is cleared before the new one is appended to
                    // questionLinearLayout. The emptied or hidden old views stay in the layout as
                    // children.
                    resetQuestionContainerViews(linkedQuestion)
                    val linkedDropDown = optionTypeRecyclerView.linkedQuestionContainer?.dropDownButton
                    linkedDropDown?.questionType = newQuestionType
                    linkedDropDown?.updateForQuestionType()
                    // The same index is used in surveyQuestions and surveyQuestionContainers,
                    // which relies on the two lists being aligned. Options are cleared even when
                    // the same type is picked again.
                    surveyQuestions[linkedQuestionIndex].type = newQuestionType
                    // With empty options, createMultipleChoiceView and createCheckboxesView each
                    // seed one fresh blank option with a new id.
                    surveyQuestions[linkedQuestionIndex].options = arrayListOf()
                    surveyQuestionContainers[linkedQuestionIndex].question.type = newQuestionType
                    surveyQuestionContainers[linkedQuestionIndex].question.options = arrayListOf()

                    // Any other QuestionType gets no body view.
                    when (newQuestionType) {
                        QuestionType.MultipleChoice -> {
                            questionLinearLayout.addView(createMultipleChoiceView(linkedQuestion))
                        }
                        QuestionType.Checkboxes -> {
                            questionLinearLayout.addView(createCheckboxesView(linkedQuestion))
                        }
                        QuestionType.TextAnswer -> {
                            questionLinearLayout.addView(createTextView(linkedQuestion))
                        }
                        else -> {}
                    }

                    // After a type is chosen, the list is hidden again and the add-question
                    // control is re-enabled.
                    optionTypeRecyclerView.visibility = View.GONE
                    addQuestionButton.isEnabled = true
                }
            }
            visibility = View.GONE
        }

        questionTypeDropDown.apply {
            linkedRecyclerView = questionTypesRecyclerView
        }

        questionLinearLayout.addView(questionTypesRecyclerView, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = smallMargin
        })

        // The container is linked into its dropdown, type list and trash button, so each of them
        // can reach it later by uniqueQuestionId.
        val questionContainer = QuestionContainer(requireActivity(), question, questionTypeDropDown, questionTypesRecyclerView).apply {
            questionTypeDropDown.linkedQuestionContainer = this
            questionTypesRecyclerView.linkedQuestionContainer = this
            questionTypeDropDown.linkedRecyclerView = questionTypesRecyclerView
            deleteButton.linkedQuestionContainer = this
        }

        // Same type-to-body mapping as in the selection callback, applied to the stored type when
        // the question is first built.
        when (question.type) {
            QuestionType.MultipleChoice -> {
                questionLinearLayout.addView(createMultipleChoiceView(questionContainer))
            }
            QuestionType.Checkboxes -> {
                questionLinearLayout.addView(createCheckboxesView(questionContainer))
            }
            QuestionType.TextAnswer -> {
                questionLinearLayout.addView(createTextView(questionContainer))
            }
            else -> {}
        }

        questionContainer.configureQuestionTitleEditText(questionTitleEditText)
        questionContainer.addView(questionLinearLayout)
        // Setting the delegate to this fragment routes container events to questionTitleDidChange
        // and questionOptionDidChange.
        questionContainer.delegate = this
        return questionContainer
    }

    /**
     * Empties the option stacks, hides the add-option button and the text-answer placeholder, and
     * clears every reference to them. It leaves the outer views attached to their parent.
     */
    private fun resetQuestionContainerViews(questionContainer: QuestionContainer) {
        // Removes views so they can be replaced with a new type of view
        questionContainer.optionsWithButtonStackView?.removeAllViews()
        questionContainer.optionsWithButtonStackView = null
        questionContainer.addOptionButton?.apply {
            visibility = View.GONE
        }
        questionContainer.addOptionButton = null
        questionContainer.optionsStackView?.removeAllViews()
        questionContainer.optionsStackView = null
        questionContainer.textAnswerView?.apply {
            visibility = View.GONE
        }
        questionContainer.textAnswerView = null
    }

    /**
     * Builds a read-only placeholder row showing the text-answer label and stores it as the
     * container's textAnswerView, so resetQuestionContainerViews can hide it later.
     */
    private fun createTextView(questionContainer: QuestionContainer) : TextView {
        val textView = TextView(requireActivity()).apply {
            // Set layout parameters
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dpToPixels(40F)
            )
            layoutParams.topMargin = dpToPixels(8F)
            this.layoutParams = layoutParams

            setPadding(dpToPixels(8F), dpToPixels(4F), dpToPixels(8F), dpToPixels(4F))
            background = ContextCompat.getDrawable(context, R.drawable.rounded_dark_gray2d_gray_border)
            text = context.getString(R.string.create_survey_questionType_textAnswer)
            setTextColor(requireActivity().getColor(R.color.placeholderGray))
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
        }
        questionContainer.textAnswerView = textView
        return textView
    }

    /**
     * Builds the option list with circle icons plus an add-option button. An empty option list is
     * first seeded with one blank option in the model, so the rendered rows always match
     * question.options. The container's view references are set at the end on both paths.
     */
    private fun createMultipleChoiceView(questionContainer: QuestionContainer) : LinearLayout {
        val questionLayout = LinearLayout(requireActivity()).apply {
            orientation = LinearLayout.VERTICAL
        }

        val optionsLayout = LinearLayout(requireActivity()).apply {
            orientation = LinearLayout.VERTICAL
        }
        val imageDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.circle)

        // Initialize with an empty option if no options exist
        if (questionContainer.question.options.isEmpty()) {
            val uniqueId = generateUniqueOptionId(questionContainer.uniqueQuestionId)
            val option = Option(uniqueId, "")
            // The option is added to the model before its row is built. createOptionView then sees
            // it as the first option and gives it no trash button.
            questionContainer.question.options.add(option)
            val optionView = createOptionView(option, imageDrawable, questionContainer)
            optionsLayout.addView(optionView)
        } else {
            // Render existing options
            for (option in questionContainer.question.options) {
                val optionView = createOptionView(option, imageDrawable, questionContainer)
                optionsLayout.addView(optionView)
            }
            questionContainer.optionsStackView = optionsLayout
        }

        // The button passes its parent layout, but this lambda ignores it and appends to the
        // captured optionsLayout, adding to the model first. A new option is never first, so its
        // row gets a trash button.
        val addButton = createAddOptionButton {
            // Handles adding a new option when "Add Option" is clicked
            val uniqueId = generateUniqueOptionId(questionContainer.uniqueQuestionId)
            val newOption = Option(uniqueId, "")
            questionContainer.question.options.add(newOption)
            val newOptionView = createOptionView(newOption, imageDrawable, questionContainer)
            optionsLayout.addView(newOptionView)
        }

        questionLayout.addView(optionsLayout)
        questionLayout.addView(addButton)
        questionContainer.addOptionButton = addButton
        questionContainer.optionsStackView = optionsLayout
        questionContainer.optionsWithButtonStackView = questionLayout
        // Clears any stale text-answer reference, because this body replaces that view.
        questionContainer.textAnswerView = null

        return questionLayout
    }

    /**
     * Works exactly like createMultipleChoiceView, except that each option row gets a square icon
     * instead of a circle.
     */
    private fun createCheckboxesView(questionContainer: QuestionContainer) : LinearLayout {
        val questionLayout = LinearLayout(requireActivity()).apply {
            orientation = LinearLayout.VERTICAL
        }

        val optionsLayout = LinearLayout(requireActivity()).apply {
            orientation = LinearLayout.VERTICAL
        }

        val imageDrawable = ContextCompat.getDrawable(requireActivity(), R.drawable.square)

        if (questionContainer.question.options.isEmpty()) {
            // Create and add an empty option with a unique ID
            val optionId = generateUniqueOptionId(questionContainer.uniqueQuestionId)
            val option = Option(optionId, "")
            // Model first, then row, so the seeded option counts as the first option and has no
            // delete control.
            questionContainer.question.options.add(option)
            val optionView = createOptionView(option, imageDrawable, questionContainer)
            optionsLayout.addView(optionView)
        } else {
            // Handle existing options
            for (option in questionContainer.question.options) {
                val optionView = createOptionView(option, imageDrawable, questionContainer)
                optionsLayout.addView(optionView)
            }
            questionContainer.optionsStackView = optionsLayout
        }

        val addOptionButton = createAddOptionButton {
            // Add a new option when the button is clicked
            val optionId = generateUniqueOptionId(questionContainer.uniqueQuestionId)
            val option = Option(optionId, "")
            questionContainer.question.options.add(option)
            val newOptionView = createOptionView(option, imageDrawable, questionContainer)
            optionsLayout.addView(newOptionView)
        }

        questionLayout.addView(optionsLayout)
        questionLayout.addView(addOptionButton)
        questionContainer.addOptionButton = addOptionButton
        questionContainer.optionsStackView = optionsLayout
        questionContainer.optionsWithButtonStackView = questionLayout
        questionContainer.textAnswerView = null

        return questionLayout
    }

    /**
     * Wraps onClick so the button hands over its parent cast to LinearLayout. It must be added to
     * a LinearLayout before it is clicked. Padding and icon gap are raw pixel values, not
     * converted from dp.
     */
    private fun createAddOptionButton(onClick: (LinearLayout) -> Unit) : Button {
        val addOptionButton = AppCompatButton(requireActivity()).apply {
            // Set button text and properties
            text = context.getString(R.string.create_survey_addOption)
            textSize = 16f
            isAllCaps = false

            // Set the plus icon drawable
            val plusDrawable = ContextCompat.getDrawable(context, R.drawable.ic_plus)?.apply {
                setTint(requireActivity().getColor(R.color.white))
            }
            setCompoundDrawablesWithIntrinsicBounds(plusDrawable, null, null, null)
            compoundDrawablePadding = 16  // Adjust padding between icon and text

            // Set padding and gravity
            setPadding(8, 8, 0, 0)
            gravity = Gravity.CENTER_VERTICAL

            // Set click listener
            setOnClickListener {
                val parentLayout = it.parent as LinearLayout
                onClick(parentLayout)
            }

            // Remove the background
            setBackgroundResource(0)

            // Set the text color
            setTextColor(requireActivity().getColor(R.color.white))
        }

        return addOptionButton
    }

    /**
     * Builds one option row: type icon, weighted OptionEditText and, except for the first option,
     * a trash button. The option id is copied onto the row, the edit text and the trash button, so
     * removal and edits can match views to model entries by id.
     */
    private fun createOptionView(option: Option, imageDrawable: Drawable?, questionContainer: QuestionContainer) : OptionView {
        val iconSize = dpToPixels(24F)

        val optionView = OptionView(requireActivity()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dpToPixels(8F) }
            uniqueOptionId = option.uniqueOptionId
        }

        val optionImageView = ImageView(requireActivity()).apply {
            setImageDrawable(imageDrawable)
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
        }

        val optionEditText = OptionEditText(requireActivity()).apply {
            layoutParams = LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            ).apply {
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

        // Add a delete button for all but the first option
        if (questionContainer.question.options.firstOrNull()?.uniqueOptionId != option.uniqueOptionId) {
            val deleteButton = OptionTrashButton(requireActivity()).apply {
                background = ContextCompat.getDrawable(context, R.drawable.trash)
                uniqueOptionId = option.uniqueOptionId
                setOnClickListener { optionTrashButtonTapped(it) }
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            }
            optionView.addView(deleteButton)
        }

        optionView.gravity = Gravity.CENTER_VERTICAL
        return optionView
    }

    /**
     * Ignores taps from any view that is not a QuestionTrashButton or has no linked container.
     */
    private fun questionTrashButtonTapped(view: View) {
        val trashButton = view as? QuestionTrashButton ?: return
        val questionUniqueId = trashButton.linkedQuestionContainer?.uniqueQuestionId
        if (questionUniqueId != null) {
            removeQuestionWith(questionUniqueId)
        }
    }

    /**
     * Deletes by position: the container's index is also used to remove from surveyQuestions, so
     * both lists must still be aligned. An unknown id changes nothing. The question id is
     * released, but ids of its options stay in usedOptionViewUniqueIds.
     */
    private fun removeQuestionWith(uniqueQuestionId: String) {
        val questionContainerIndex = surveyQuestionContainers.indexOfFirst { it.uniqueQuestionId == uniqueQuestionId }
        if (questionContainerIndex == -1) return

        surveyQuestions.removeAt(questionContainerIndex)
        usedQuestionContainerUniqueIds.remove(uniqueQuestionId)
        val questionContainerToRemove = surveyQuestionContainers.removeAt(questionContainerIndex)

        // The view is removed only if it is still a direct child of the main layout.
        val mainLayoutChildIndex = mainLinearLayout.indexOfChild(questionContainerToRemove)
        if (mainLayoutChildIndex != -1) {
            mainLinearLayout.removeView(questionContainerToRemove)
        }

        val dropDownButtonIndex = allDropdownButtons.indexOfFirst { it.linkedQuestionContainer?.uniqueQuestionId == uniqueQuestionId }
        if (dropDownButtonIndex != -1) {
            allDropdownButtons.removeAt(dropDownButtonIndex)
        }
    }

    private fun optionTrashButtonTapped(view: View) {
        val trashButton = view as? OptionTrashButton ?: return
        val uniqueOptionId = trashButton.uniqueOptionId
        removeOptionWith(uniqueOptionId)
    }

    /**
     * Recovers the question id from the option id. "QUESTIONxOPTIONy" splits into ["QUESTIONx",
     * "y"], and any other shape returns without changing anything.
     */
    private fun removeOptionWith(optionUniqueIdToRemove: String) {
        val strings = optionUniqueIdToRemove.split("OPTION")
        if (strings.size != 2) return

        val uniqueQuestionId = strings[0]
        val questionContainer = surveyQuestionContainers.find { it.uniqueQuestionId == uniqueQuestionId } ?: return

        val optionDataToRemoveIndex = questionContainer.question.options.indexOfFirst { it.uniqueOptionId == optionUniqueIdToRemove }
        if (optionDataToRemoveIndex == -1) {
            Log.d("Option Removal","Could not find option with uniqueOptionId $optionUniqueIdToRemove")
            return
        }
        // The model entry is removed before the view lookup. If optionsStackView is null, only the
        // model changes.
        questionContainer.question.options.removeAt(optionDataToRemoveIndex)

        val optionsStackView = questionContainer.optionsStackView ?: return
        // Only OptionView children are searched, matched by the id stored on the row.
        val optionViewToRemove = optionsStackView.children.filterIsInstance<OptionView>().firstOrNull { it.uniqueOptionId == optionUniqueIdToRemove }
        if (optionViewToRemove != null) {
            optionsStackView.removeView(optionViewToRemove)
            Log.d("Option Removal","Removed option view with uniqueOptionId $optionUniqueIdToRemove")
        } else {
            Log.d("Option Removal","Could not find option view with uniqueOptionId $optionUniqueIdToRemove")
        }
    }

    /**
     * Looks the question up by uniqueQuestionId instead of index. A container whose question is no
     * longer in the list is ignored.
     */
    override fun questionTitleDidChange(container: QuestionContainer, newTitle: String) {
        val questionContainerInSurveyQuestions = surveyQuestions.firstOrNull { it.uniqueQuestionId == container.uniqueQuestionId }
        if (questionContainerInSurveyQuestions != null) {
            questionContainerInSurveyQuestions.title = newTitle
        }
    }

    /**
     * Copies only the text into the matching option. The id carried by newOption is not used, and
     * a missing question or option is ignored.
     */
    override fun questionOptionDidChange(container: QuestionContainer, uniqueOptionId: String, newOption: Option) {
        val questionContainerInSurveyQuestions = surveyQuestions.firstOrNull { it.uniqueQuestionId == container.uniqueQuestionId }
        val optionToUpdate = questionContainerInSurveyQuestions?.options?.firstOrNull { it.uniqueOptionId == uniqueOptionId }
        if (optionToUpdate != null) {
            optionToUpdate.text = newOption.text
        }
    }

    /**
     * The list is stored under "surveyQuestions" as a Serializable, the same key that onCreate
     * reads.
     */
    companion object {
        @JvmStatic
        fun newInstance(surveyQuestions: ArrayList<Question>) =
            EditEventSurveyFragment().apply {
                arguments = Bundle().apply {
                    putSerializable("surveyQuestions", surveyQuestions)
                }
            }
    }
}
