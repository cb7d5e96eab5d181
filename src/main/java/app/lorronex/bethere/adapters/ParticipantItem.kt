/*
 * Row kinds for the participants list: a section header, a participant or an invited user.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User

sealed class ParticipantItem {
    data class Header(val title: String) : ParticipantItem()
    data class Participant(val user: User) : ParticipantItem()
    data class InvitedUser(val user: User) : ParticipantItem()
}
