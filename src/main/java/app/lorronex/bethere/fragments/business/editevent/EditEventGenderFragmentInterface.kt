/*
 * Callback through which the gender picker reports its chosen gender.
 */
package app.lorronex.bethere.fragments.business.editevent

import app.lorronex.bethere.activities.onboarding.GenderType

interface EditEventGenderFragmentInterface {
    fun handleSendGenderType(genderType : GenderType?)
}
