/*
 * Defines a single top-level constant, 14, named as a request code.
 */
package app.lorronex.bethere.activities.createevent

const val RequestCodeCEWhereDetailsActivity = 14
