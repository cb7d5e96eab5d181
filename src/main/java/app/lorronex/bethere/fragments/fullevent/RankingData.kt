/*
 * Holds one ranking row's display text, with every field already a String.
 */
package app.lorronex.bethere.fragments.fullevent

data class RankingData(
    val position: String,
    val username: String,
    val assists: String
)
