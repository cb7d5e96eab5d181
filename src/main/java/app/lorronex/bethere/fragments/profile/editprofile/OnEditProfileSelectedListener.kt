/*
 * Callbacks for reporting a selected gender or an updated interest list, which defaults to empty.
 */
package app.lorronex.bethere.fragments.profile.editprofile

import app.lorronex.bethere.activities.onboarding.GenderType
import app.lorronex.bethere.activities.onboarding.Interest

interface OnEditProfileSelectedListener {
    fun onGenderUpdated(genderType: GenderType)
    fun onInterestsUpdated(interest: ArrayList<Interest> = arrayListOf())
}
