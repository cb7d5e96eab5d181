/*
 * Immutable section and item pair, compared by value as a data class.
 */
package app.lorronex.bethere.adapters

data class IndexPath(val section: Int, val item: Int)
