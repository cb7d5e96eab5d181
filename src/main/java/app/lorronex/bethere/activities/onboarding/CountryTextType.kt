/*
 * Three location levels; Serializable, so storable in a Bundle.
 */
package app.lorronex.bethere.activities.onboarding

import java.io.Serializable

enum class CountryTextType : Serializable {
    Country,
    Region,
    Comuna
}
