/*
 * Callback that returns the edited list of survey questions.
 */
package app.lorronex.bethere.fragments.business.editevent

import app.lorronex.bethere.model.Question

interface EditEventSurveyFragmentInterface {
    fun handleSendSurveyQuestions(surveyQuestions: ArrayList<Question>)
}
