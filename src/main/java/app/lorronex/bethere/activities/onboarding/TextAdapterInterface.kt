/*
 * Callback that a TextAdapter uses to hand a tapped string and its CountryTextType to its owner.
 */
package app.lorronex.bethere.activities.onboarding

interface TextAdapterInterface {
    fun handleClickInFragment(text: String, countryTextType: CountryTextType)
}
