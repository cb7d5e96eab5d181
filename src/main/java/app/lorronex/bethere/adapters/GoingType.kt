/*
 * Enum with exactly two values, Going and NotGoing.
 */
package app.lorronex.bethere.adapters

enum class GoingType {
    Going, NotGoing
}
