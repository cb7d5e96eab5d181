/*
 * Defines the constant RequestCodeCreateEventActivity2 with the value 50.
 */
package app.lorronex.bethere.activities.createevent

const val RequestCodeCreateEventActivity2: Int = 50
