/*
 * Declares four fragment kinds as constants, with no data or behaviour of their own.
 */
package app.lorronex.bethere.fragments.fullevent

enum class ActivityFragmentType {
    EventsFragment,
    ChatLogFragment,
    MapFragment,
    ProfileFragment
}
