/*
 * Pairs a user ID with a list of that user's answers, and is marked Serializable.
 */
package app.lorronex.bethere.fragments.fullevent

import java.io.Serializable

data class UserAnswer(
    var userID: String,
    var answers: List<Answer>
) : Serializable
