/*
 * Two cases selecting which participant list is shown: participants or requests.
 */
package app.lorronex.bethere.fragments.fullevent

enum class ParticipantsViewType {
    Participants, Requests
}
