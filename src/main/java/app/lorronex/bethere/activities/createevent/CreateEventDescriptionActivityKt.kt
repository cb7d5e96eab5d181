package app.lorronex.bethere.activities.createevent

/**
 * Request code; keep it distinct from 50, 60, 20 and 123 here.
 */
const val RequestCodeCreateEventDescriptionActivity: Int = 17 // Request code for the intent
