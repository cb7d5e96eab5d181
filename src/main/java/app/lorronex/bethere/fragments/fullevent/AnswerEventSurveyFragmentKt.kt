/*
 * Top-level flag that the survey fragment resets to false when it closes.
 */
@file:JvmName("AnswerEventSurveyFragmentKt")

package app.lorronex.bethere.fragments.fullevent

var isAnswerEventSurveyClicked = false
