package app.lorronex.bethere.fragments.map

/**
 * This value must differ from every other request code the fragment uses, so permission results
 * can be told apart.
 */
private const val REQUEST_CODE_POST_NOTIFICATIONS = 1002
