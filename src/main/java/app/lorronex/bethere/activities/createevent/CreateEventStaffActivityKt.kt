/*
 * Holds one top-level Int constant, 61, for CreateEventStaffActivity requests.
 */
@file:JvmName("CreateEventStaffActivityKt")

package app.lorronex.bethere.activities.createevent

const val RequestCodeCreateEventStaffActivity = 61
