/*
 * Holds one top-level Int constant, 13, for CreateEventWhereActivity requests.
 */
@file:JvmName("CreateEventWhereActivityKt")

package app.lorronex.bethere.activities.createevent

const val RequestCodeCreateEventWhereActivity = 13
