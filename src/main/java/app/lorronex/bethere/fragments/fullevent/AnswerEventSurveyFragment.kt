/*
 * Builds a survey screen for an event. It reads the event from its arguments, adds one
 * AnswerContainer per survey question to a vertical list, and registers itself as each container's
 * AnswerChangeListener. Answers arrive through onAnswerChanged and are kept in finalSurveyAnswers.
 * The register button checks that every question has a usable answer. On success the screen closes
 * and the delegate set through useInterface receives the answers; otherwise an alert explains what
 * is missing. Both closing and back navigation reset the shared isAnswerEventSurveyClicked flag.
 */
package app.lorronex.bethere.fragments.fullevent

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.app.AlertDialog
import android.graphics.Color

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import app.lorronex.bethere.R
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.Question
import app.lorronex.bethere.model.QuestionType
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.hideKeyboard

import com.google.android.material.bottomnavigation.BottomNavigationView

class AnswerEventSurveyFragment : Fragment(), AnswerChangeListener {
    lateinit var event: Event
    private lateinit var mainLinearLayout: LinearLayout
    private lateinit var cancelButton: Button
    private lateinit var registerButton: Button
    /**
     * Spacing values are converted from dp once, at construction, and reused for label margins,
     * container padding and the gaps between question containers.
     */
    val margin0 = dpToPixels(0f)
    val margin8 = dpToPixels(8f)
    val margin12 = dpToPixels(12f)
    val margin16 = dpToPixels(16f)
    /**
     * Holds at most one Answer per question id, because onAnswerChanged replaces or removes an
     * existing entry instead of adding a second one. handleRegister compares its size with the
     * number of questions.
     */
    var finalSurveyAnswers = ArrayList<Answer>()
    lateinit var answerEventToFullEventDelegate: AnswerEventToFullEventDelegate
    /**
     * Must be called before a successful register, because saveSurveyAnswers reads this lateinit
     * delegate and throws if it was never set.
     */
    fun useInterface(answerInterface: AnswerEventToFullEventDelegate) {
        this.answerEventToFullEventDelegate = answerInterface
    }

    companion object {
        /**
         * Packs the event, as a Serializable, and the bottom bar flag into the arguments. onCreate
         * reads the event back and onDestroyView reads the flag, so the fragment depends on being
         * created here.
         */
        fun newInstance(event: Event, shouldShowBottomBar: Boolean): AnswerEventSurveyFragment {
            val fragment = AnswerEventSurveyFragment()
            val args = Bundle()
            args.putBoolean("shouldShowBottomBar", shouldShowBottomBar)
            args.putSerializable("event", event)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the lateinit event stays unset, and onCreateView throws on its first
        // access.
        arguments?.let {
            // From API 33 the typed getSerializable overload is used; older versions fall back to
            // the untyped call plus a cast.
            event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable("event", Event::class.java) as Event
            } else {
                it.getSerializable("event") as Event
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_answer_event_survey, container, false)

        mainLinearLayout = view.findViewById(R.id.mainLinearLayout_AnswerEventSurveyFragment)
        cancelButton = view.findViewById(R.id.cancel_button_AnswerEventSurveyFragment)
        registerButton = view.findViewById(R.id.register_button_AnswerEventSurveyFragment)

        // Paid events get a buy-ticket label and free events a register label; any other price
        // type keeps the text from the layout.
        if (event.eventPriceType == EventPriceType.Paid) {
            val buyTicketButtonTitle = (context as FragmentActivity).getString(R.string.answer_survey_buyTicketButtonTitle)
            registerButton.text = buyTicketButtonTitle
        }
        else if (event.eventPriceType == EventPriceType.Free) {
            val registerButtonTitle = (context as FragmentActivity).getString(R.string.answer_survey_registerButtonTitle)
            registerButton.text = registerButtonTitle
        }
        cancelButton.setOnClickListener {
            closeFragment()
        }
        registerButton.setOnClickListener {
            handleRegister()
        }

        // The callback is tied to the view lifecycle, so it is removed when this fragment's view
        // is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    val fragmentManager = parentFragmentManager
                    // If there are back stack entries, the top one is popped. Otherwise the
                    // callback disables itself before dispatching again, so the press reaches the
                    // activity's default handling instead of coming back here.
                    if (fragmentManager.backStackEntryCount > 0) {
                        fragmentManager.popBackStack()
                    } else {
                        isEnabled = false
                        requireActivity().onBackPressed()
                    }
                    isAnswerEventSurveyClicked = false
                }
            })

        getSurveyQuestions()
        return view
    }
    /**
     * Uses the activity's support fragment manager, and finishes the whole activity when its back
     * stack is empty.
     */
    private fun closeFragment() {
        val activity = context as FragmentActivity
        val fragmentManager = activity.supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()

        } else {
            activity.finish()
        }
        isAnswerEventSurveyClicked = false
    }
    /**
     * A null or empty question list adds no question containers.
     */
    private fun getSurveyQuestions() {
        val surveyQuestions = event.surveyQuestions
        if (surveyQuestions != null && surveyQuestions.isNotEmpty()) {
            surveyQuestions.forEach { question ->
                addNewQuestionContainer(question)
            }
        }
    }

    override fun onAnswerChanged(questionId: String, newAnswer: Answer?) {
        // Container ids look like "Q3". The prefix is stripped and the number is turned back into
        // text, so "Q3" and "Q03" both look for an answer with questionId "3". An id with no
        // number after the prefix is ignored.
        val questionNumber = questionId.removePrefix("Q").toIntOrNull() ?: return
        val index = finalSurveyAnswers.indexOfFirst { it.questionId == questionNumber.toString() }
        // An existing answer is removed when the new answer is null and replaced otherwise. A null
        // answer for a question with no stored answer changes nothing.
        if (index != -1) {
            if (newAnswer == null) {
                finalSurveyAnswers.removeAt(index)
            } else {
                finalSurveyAnswers[index] = newAnswer
            }
        } else {
            newAnswer?.let { finalSurveyAnswers.add(it) }
        }
    }

    private fun addNewQuestionContainer(question: Question) {
        // Numbers come from the child count before the add. If the layout holds only question
        // containers, the first question gets "Q1", the second "Q2", and so on.
        val index = mainLinearLayout.childCount
        val container = createAnswerContainer(question, index+1)
        container.useAnswerChangeListener(this)
        mainLinearLayout.addView(container)
        mainLinearLayout.orientation = LinearLayout.VERTICAL
        container.setPadding(container.paddingLeft, container.paddingTop, container.paddingRight, margin8)
        // The layout params are read after addView, once the LinearLayout has attached its own
        // LayoutParams. They are then set to full width with a top gap.
        val layoutParams = container.layoutParams as LinearLayout.LayoutParams
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
        layoutParams.topMargin = margin16
        container.layoutParams = layoutParams
    }

    private fun createAnswerContainer(question: Question, questionContainerIndex: Int): AnswerContainer {
        val context = context as FragmentActivity
        val answerContainer = AnswerContainer(context)
        answerContainer.uniqueId = "Q$questionContainerIndex"
        answerContainer.setBackgroundResource(R.drawable.rounded_dark_gray2d)
        answerContainer.question = question
        // The question title is added first as a label, so the option rows or text input added
        // below appear under it inside the container.
        val labelView = TextView(context)
        labelView.text = question.title
        labelView.textSize = 16f
        labelView.setTextColor(ContextCompat.getColor(context, R.color.yellowMustard))
        val margin = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        margin.setMargins(margin16, margin12, margin16, margin0)
        labelView.layoutParams = margin
        answerContainer.addView(labelView)
        // Each option becomes its own row, tagged with the option's id. Every text question gets
        // one input with the same fixed id string. Any other type shows only the label.
        when (question.type) {
            QuestionType.MultipleChoice -> {
                val options = question.options
                for (option in options) {
                    val optionContainer = answerContainer.createMultipleChoiceView(option.text, option.uniqueOptionId)
                    answerContainer.addView(optionContainer)
                }
            }
            QuestionType.Checkboxes -> {
                val options = question.options
                for (option in options) {
                    val checkboxOptionContainer = answerContainer.createCheckboxesView(option.text, option.uniqueOptionId)
                    answerContainer.addView(checkboxOptionContainer)
                }
            }
            QuestionType.TextAnswer -> {
                val editText = answerContainer.createAnswerEditText("uniqueTextViewId")
                answerContainer.addView(editText)
            }
            else -> {}
        }
        return answerContainer
    }

    private fun handleRegister() {
        var isSurveyValid = true
        var missingAnswersMessage = ""
        val allQuestions = event.surveyQuestions

        // If the counts differ, validation fails at once with a general message that names no
        // question.
        if (finalSurveyAnswers.size == allQuestions.size) {
            // Answers are indexed by questionId and looked up with each question's
            // uniqueQuestionId.
            val answerMap = finalSurveyAnswers.associateBy { it.questionId }
            val missingAnswers = mutableListOf<String?>()
            for (question in allQuestions) {
                // An answer counts as missing if it is absent, or if the field for the question's
                // type is empty: no multiple-choice pick, no checked boxes, or blank text.
                val answer = answerMap[question.uniqueQuestionId]
                if (answer != null) {
                    when (question.type) {
                        QuestionType.MultipleChoice -> {
                            if (answer.multipleChoiceAnswer == null) {
                                missingAnswers.add(question.title)
                                isSurveyValid = false
                            }
                        }
                        QuestionType.Checkboxes -> {
                            if (answer.checkboxesChoiceAnswers.isNullOrEmpty()) {
                                missingAnswers.add(question.title)
                                isSurveyValid = false
                            }
                        }
                        QuestionType.TextAnswer -> {
                            if (answer.textAnswer?.trim().isNullOrBlank()) {
                                missingAnswers.add(question.title)
                                isSurveyValid = false
                            }
                        }
                        else -> {

                        }
                    }
                } else {
                    missingAnswers.add(question.title)
                    isSurveyValid = false
                }
                // The loop stops at the first missing question, so the message is the second
                // missing-answers string followed by a single title.
                if (missingAnswers.isNotEmpty()) {
                    Log.d("x", "missingAnswers are $missingAnswers")
                    missingAnswersMessage = getString(R.string.answer_survey_missingAnswersMessage2) + " ${missingAnswers.joinToString(", ")}"
                    break
                }
            }
        } else {
            isSurveyValid = false
            missingAnswersMessage = (context as FragmentActivity).getString(R.string.answer_survey_missingAnswersMessage1)
        }
        if (isSurveyValid) {
            Log.d("AnswerSurvey", "finalSurveyAnswers are $finalSurveyAnswers")
            saveSurveyAnswers(event, finalSurveyAnswers)
        } else {
            Log.d("AnswerSurvey", "missingAnswersMessage are $missingAnswersMessage")
            showErrorViewWithMessage(missingAnswersMessage)
        }
    }

    fun showErrorViewWithMessage(message: String) {
        val context = context as FragmentActivity
        val buyTicketErrorAlertDialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.answer_survey_errorTitle))
            .setMessage(message)
            .setPositiveButton("OK") { _, _ ->
            }
            .create()
        buyTicketErrorAlertDialog.show()
        // The positive button exists only after the dialog is shown, so its colour is set after
        // show().
        buyTicketErrorAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.DKGRAY)
    }

    private fun saveSurveyAnswers(event: Event, answers: List<Answer>) {
        // Hide the keyboard, close the survey and pass a copy of the answers to the delegate
        val context = context as FragmentActivity
        hideKeyboard(context)
        // The pop is requested before the delegate is called.
        closeFragment()
        answerEventToFullEventDelegate.didAnswerQuestions(event, ArrayList(answers))
    }

    private fun dismissAndNotifyDelegate(event: Event) {
        answerEventToFullEventDelegate.didAnswerQuestions(event, finalSurveyAnswers)
        closeFragment()
    }

    /**
     * The host activity must contain a BottomNavigationView with id nav_view, or the visibility
     * update fails.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // Retrieve the argument that indicates whether to show the bottom bar
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false

        // Determine the visibility based on the argument
        val visibility = if (shouldShowBottomBar) View.VISIBLE else View.GONE

        // Set the BottomNavigationView's visibility accordingly
        val bottomNavigationView = requireActivity().findViewById<BottomNavigationView>(R.id.nav_view)
        bottomNavigationView.visibility = visibility
    }

}
