/*
 * Defines the constant RequestCodeUnsplashActivity with the value 123.
 */
package app.lorronex.bethere.activities.createevent

const val RequestCodeUnsplashActivity: Int = 123
