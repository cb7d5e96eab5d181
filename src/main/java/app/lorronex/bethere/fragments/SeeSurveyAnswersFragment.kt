/*
 * Shows one user's answers to an event's survey as a header with the user's names and photo
 * followed by one card per question. newInstance packs the user, the event and a bottom-bar flag
 * into the arguments. onCreate reads the user and event back and takes the event's question list.
 * onCreateView fills the header and, when there are questions, launches a main-thread coroutine
 * that fetches the answers and appends a card built by setupAnswerView for each question. The job
 * is kept in answersJob so onDestroyView can cancel it, and onDestroyView then shows or hides the
 * activity's bottom navigation according to the flag.
 */
package app.lorronex.bethere.fragments

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import app.lorronex.bethere.R
import app.lorronex.bethere.fragments.fullevent.Answer
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.Question
import app.lorronex.bethere.model.QuestionType
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.Database
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl
import app.lorronex.bethere.utils.makeCircular

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * A simple [Fragment] subclass.
 * Use the [SeeSurveyAnswersFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SeeSurveyAnswersFragment : Fragment() {
    /**
     * These view references are bound in onCreateView and must not be touched before it runs.
     */
    private lateinit var backButton : Button
    private lateinit var usernameTextView: TextView
    private lateinit var nameTextView: TextView
    private lateinit var profileImageView: ImageView
    private lateinit var mainLinearLayout: LinearLayout
    /**
     * The coroutine filling mainLinearLayout. It is cancelled before a new launch and again in
     * onDestroyView, so it cannot keep adding cards to a view that is gone.
     */
    private var answersJob: Job? = null
    /**
     * Set from the arguments in onCreate. If the fragment is built without arguments these stay
     * uninitialized, and reading user in onCreateView throws.
     */
    lateinit var event : Event
    lateinit var user: User

    /**
     * Replaced by the event's list in onCreate. It stays empty by default, and when empty no fetch
     * is started.
     */
    var surveyQuestions : ArrayList<Question> = ArrayList<Question>()
    var surveyAnswers :  ArrayList<Answer> = ArrayList<Answer>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // API 33 and later use the typed getSerializable overload, while older versions use
            // the untyped one. In both cases the cast to Event fails if the "event" key is
            // missing.
            event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API level 33 and above
                it.getSerializable("event", Event::class.java) as Event
            } else {
                // Below API level 33
                it.getSerializable("event") as Event
            }

            user = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API level 33 and above
                it.getSerializable("user", User::class.java) as User
            } else {
                // Below API level 33
                it.getSerializable("user") as User
            }

            // The event's questions decide which cards appear and in what order.
            surveyQuestions = event.surveyQuestions
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_see_survey_answers, container, false)
        backButton = view.findViewById(R.id.back_button_SeeSurveyAnswersFragment)
        profileImageView = view.findViewById(R.id.profilePhoto_imageView_SeeSurveyAnswersFragment)
        usernameTextView = view.findViewById(R.id.username_textView_SeeSurveyAnswersFragment)
        nameTextView = view.findViewById(R.id.name_textView_SeeSurveyAnswersFragment)
        mainLinearLayout = view.findViewById(R.id.mainLinearLayout_SeeSurveyAnswersFragment)


        if(user.isEmailUser){
            usernameTextView.text = user.name
            // Replace the commas with dots for the name. The dots turn into commas in the UID.
            nameTextView.text = user.uid.replace(",",".")

            // Set img to default image.
            val envelopeDrawable = requireActivity().getDrawable(R.drawable.email_envelope_user)
            profileImageView.setImageDrawable(envelopeDrawable)
        }else{
            usernameTextView.text = user.username
            nameTextView.text = user.name

            val imageURL = user.profileImageURL
            // Only a URL that passes isValidUrl is loaded. Otherwise the image view keeps what the
            // layout gave it.
            if(isValidUrl(imageURL)) {
                // Resize in terms of pixels
                val size = 48f
                // 48dp is converted to pixels so Picasso resizes and center-crops the photo to the
                // size it is shown at, with a gray placeholder while loading.
                val sizeInPixels = dpToPixels(size)

                val imageView = Picasso.get().load(imageURL).resize(sizeInPixels,sizeInPixels)
                    .centerCrop()
                    .placeholder(R.drawable.rounded_gray)
                imageView.into(profileImageView)

                // Make the photo circular
                profileImageView.clipToOutline = true
                profileImageView.makeCircular()
            }
        }


        // With no questions there is nothing to show, so no fetch is made.
        if(surveyQuestions.size > 0){
            answersJob?.cancel()
            // Running on Dispatchers.Main lets addView touch the layout directly. The scope is not
            // tied to the fragment's lifecycle, so answersJob is the only handle for stopping it.
            val scope = CoroutineScope(Dispatchers.Main).launch {
                try {
                    // Fetch the survey answers of this user
                    var list = if(user.isEmailUser){
                        println("user uid is ${user.uid}")
                        Database.fetchEventSurveyAnswersForNonUser(event, user.uid)
                    }
                    else{
                        Database.fetchEventSurveyAnswersForUser(event,user.uid)
                    }

                    // Every question gets a card, in question order, even when it has no matching
                    // answer.
                    for(question in surveyQuestions){
                        val questionAndAnswerView = setupAnswerView(question,list)
                        mainLinearLayout.addView(questionAndAnswerView)
                    }

                } catch (e: Exception) {
                    // handle errors
                    println("Failed to fetch fromUser: $e")
                }
            }
            answersJob = scope
        }

        backButton.setOnClickListener {
            // The back button assumes the host is a FragmentActivity. It pops one back stack entry
            // if any exist and otherwise finishes the activity.
            val fragmentManager = (context as FragmentActivity).supportFragmentManager
            // Check if there are entries in the back stack
            if (fragmentManager.backStackEntryCount > 0) {
                // There are entries in the back stack, so pop the top entry
                fragmentManager.popBackStack()
            } else {
                // The back stack is empty, so finish the activity
                (context as FragmentActivity).finish()
            }

        }


        return view
    }

    /**
     * Builds one card: a vertical LinearLayout with a 16dp top margin and padding on a rounded
     * dark background. It holds a bold mustard-colored title and, below it, the answer with an 8dp
     * top margin. The answer is the first one whose questionId, converted to a string, equals the
     * question's uniqueQuestionId, so later duplicates are ignored.
     */
    private fun setupAnswerView(question: Question, surveyAnswers : List<Answer>) : View{
        val activity = context as FragmentActivity

        val padding8dp = dpToPixels(8F)
        val padding16dp = dpToPixels(16F)
        val normalQuestionLinearLayout = LinearLayout(activity)
        normalQuestionLinearLayout.orientation = LinearLayout.VERTICAL
        // Create LayoutParams for normalQuestionLinearLayout
        val normalQuestionLinearLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        normalQuestionLinearLayoutParams.topMargin = padding16dp // Set top margin

        // Set the LayoutParams to normalQuestionLinearLayout
        normalQuestionLinearLayout.layoutParams = normalQuestionLinearLayoutParams

        normalQuestionLinearLayout.setPadding(
            padding16dp,
            padding16dp,
            padding16dp,
            padding16dp
        )
        normalQuestionLinearLayout.setBackgroundResource(R.drawable.rounded_dark_gray2d)


        val questionTextView = TextView(activity)

        questionTextView.text = question.title
        questionTextView.setTypeface(questionTextView.typeface, Typeface.BOLD)
        questionTextView.textSize = 16f
        questionTextView.setTextColor(ContextCompat.getColor(activity, R.color.yellowMustard))
        questionTextView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        val answerTextView = TextView(activity)
        // Set max lines
        answerTextView.maxLines = Integer.MAX_VALUE

        // Set ellipsize
        answerTextView.ellipsize = null

        // Set answer if found
        val answer = surveyAnswers.firstOrNull { it.questionId.toString() == question.uniqueQuestionId }
        // Which Answer field is shown depends on the question type. For checkboxes the choices are
        // joined with ", ", so ["Red", "Blue"] becomes "Red, Blue", and a null list becomes an
        // empty string.
        if (answer != null) {
            when(question.type) {
                QuestionType.TextAnswer -> {
                    // Set textView answer
                    answerTextView.text = answer.textAnswer

                }
                QuestionType.MultipleChoice -> {
                    // Set textView answer
                    answerTextView.text = answer.multipleChoiceAnswer

                }
                QuestionType.Checkboxes -> {
                    // Set textView answer
                    answerTextView.text = answer.checkboxesChoiceAnswers?.joinToString(", ") ?: ""
                }
            }

            // Size and white color are applied only when an answer exists. An unanswered question
            // keeps the default style with empty text, so its card shows just the title.
            answerTextView.textSize = 16f
            answerTextView.setTextColor(ContextCompat.getColor(activity, R.color.white))
        }else{
            answerTextView.text = ""
        }

        val answerTextViewLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        answerTextViewLayoutParams.setMargins(0,padding8dp,0,0)
        answerTextView.layoutParams = answerTextViewLayoutParams

        normalQuestionLinearLayout.addView(questionTextView)
        normalQuestionLinearLayout.addView(answerTextView)

        return normalQuestionLinearLayout
    }

    override fun onDestroyView() {
        // Cancelled before the view is released, so the coroutine stops adding cards to a layout
        // that is being destroyed.
        answersJob?.cancel()
        answersJob = null
        // After the view is gone, the activity's nav_view is made visible only if the
        // "shouldShowBottomBar" argument is true. A missing argument counts as false, so the bar
        // is hidden.
        super.onDestroyView()

        // Get the "shouldShowBottomBar" argument
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false

        // Get the BottomNavigationView from the activity
        val bottomNavigationView: BottomNavigationView =
            requireActivity().findViewById(R.id.nav_view)

        // Toggle the visibility of the BottomNavigationView based on the argument
        bottomNavigationView.visibility = if (shouldShowBottomBar) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment SeeSurveyAnswersFragment.
         */
        @JvmStatic
        fun newInstance(user: User, event : Event, shouldShowBottomBar: Boolean) =
            SeeSurveyAnswersFragment().apply {
                // These keys must match the ones read in onCreate and onDestroyView. Event and
                // User are stored with putSerializable, so both must be Serializable.
                arguments = Bundle().apply {
                    // Assign Event to answers fragment
                    putSerializable("event",event)
                    putSerializable("user",user)
                    putBoolean("shouldShowBottomBar", shouldShowBottomBar)
                }
            }
    }
}
