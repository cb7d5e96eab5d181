package app.lorronex.bethere.activities.createevent.business

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.lorronex.bethere.fragments.business.editevent.EditEventSurveyFragment
import app.lorronex.bethere.fragments.business.editevent.EditEventSurveyFragmentInterface
import app.lorronex.bethere.model.Question

/**
 * Request code for results coming back from the survey creation screen.
 */
const val RequestCodeCreateEventSurveyActivity = 21

/**
 * Survey editor of event creation: hosts EditEventSurveyFragment on "surveyQuestions" from the
 * "surveyQuestionsBundle" extra. Done returns the kept questions the same way with RESULT_OK (the
 * fragment then finishes this screen); Cancel finishes with no result.
 */
class CreateEventSurveyActivity : AppCompatActivity(), EditEventSurveyFragmentInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val surveyQuestions = intent.getBundleExtra("surveyQuestionsBundle")
            ?.getSerializable("surveyQuestions") as ArrayList<Question>? ?: arrayListOf()
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content) as EditEventSurveyFragment?
            ?: EditEventSurveyFragment.newInstance(surveyQuestions).also {
                supportFragmentManager.beginTransaction().add(android.R.id.content, it).commit()
            }
        fragment.useInterface(this)
    }

    override fun handleSendSurveyQuestions(surveyQuestions: ArrayList<Question>) {
        val bundle = Bundle().apply { putSerializable("surveyQuestions", surveyQuestions) }
        setResult(RESULT_OK, Intent().putExtra("surveyQuestionsBundle", bundle))
    }
}
