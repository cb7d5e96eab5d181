/*
 * Shows a survey question's title above a list of its text answers, with a back button.
 * newInstance puts both values in the arguments bundle, and onCreate reads them back into lateinit
 * fields. onCreateView then builds the views, hands the answers to a TextAnswerAdapter and wires
 * up the back button. If the fragment is created any other way, the fields stay unset and
 * onCreateView fails the first time it reads them.
 */
package app.lorronex.bethere.fragments.fullevent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R

import kotlin.jvm.JvmStatic

class SurveyTextAnswersFragment : Fragment() {
    private lateinit var questionTitleTextView: TextView
    private lateinit var textAnswersRecyclerView: RecyclerView
    private lateinit var backButton: Button
    private lateinit var questionTitle: String
    private lateinit var textAnswers: ArrayList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if the bundle has no questionTitle string, so this key must match the
            // one newInstance writes.
            questionTitle = it.getString("questionTitle")!!
            // Reading it as Serializable works because the ArrayList written by putStringArrayList
            // is itself Serializable.
            textAnswers = it.getSerializable("textAnswers") as ArrayList<String>
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_survey_text_answers, container, false)

        questionTitleTextView = view.findViewById(R.id.questionTitle_textView_SurveyTextAnswersFragment)
        textAnswersRecyclerView = view.findViewById(R.id.textAnswers_RecyclerView_SurveyTextAnswersFragment)
        backButton = view.findViewById(R.id.back_button_SurveyTextAnswersFragment)

        val layoutManager = LinearLayoutManager(context)
        // Clicking an answer does nothing here
        val adapter = TextAnswerAdapter(textAnswers) { }

        textAnswersRecyclerView.layoutManager = layoutManager
        textAnswersRecyclerView.adapter = adapter

        questionTitleTextView.text = questionTitle
        // Pops this fragment's entry when the back stack has one, and closes the host activity
        // when the stack is empty. The host must be a FragmentActivity for the cast to hold.
        backButton.setOnClickListener {
            val activity = context as FragmentActivity
            val fragmentManager = activity.supportFragmentManager
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            } else {
                activity.finish()
            }
        }

        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(questionTitle: String, textAnswers: ArrayList<String>) =
            SurveyTextAnswersFragment().apply {
                arguments = Bundle().apply {
                    putString("questionTitle", questionTitle)
                    putStringArrayList("textAnswers", textAnswers)
                }
            }
    }
}
