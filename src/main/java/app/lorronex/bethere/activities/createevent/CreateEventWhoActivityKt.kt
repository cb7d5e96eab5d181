/*
 * Defines a top-level integer request code named for the invitee-picking activity.
 */
package app.lorronex.bethere.activities.createevent

const val RequestCodeCreateEventWhoActivity = 12
