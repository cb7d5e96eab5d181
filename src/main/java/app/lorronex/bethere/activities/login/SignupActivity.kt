package app.lorronex.bethere.activities.login

/**
 * Request code for the photo picker. Keep it distinct from other request codes.
 */
const val RequestCodePhotoPicker = 230
