package app.lorronex.bethere.activities.createevent.business

/**
 * Request code for results coming back from the business event creation screen.
 */
const val RequestCodeCreateBusinessEventActivity = 60
