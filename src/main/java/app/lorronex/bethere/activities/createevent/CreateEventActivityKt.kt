/*
 * Defines the constant RequestCodeCreateEventActivity with the value 60.
 */
package app.lorronex.bethere.activities.createevent

const val RequestCodeCreateEventActivity: Int = 60
