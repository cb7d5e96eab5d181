package app.lorronex.bethere.activities.createevent.business

/**
 * Request code for results coming back from the survey creation screen.
 */
const val RequestCodeCreateEventSurveyActivity = 21
