/*
 * Three fixed cases naming why access to an event is withheld.
 */
package app.lorronex.bethere.fragments.fullevent

internal enum class NoAccessToEventReason {
    CurrentPersonNotInvited,
    CurrentBusinessAndPersonEvent,
    NotSameEventGender,
}
