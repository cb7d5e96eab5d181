package app.lorronex.bethere.adapters

import app.lorronex.bethere.activities.onboarding.Interest

/**
 * Callback from InterestsAdapter when a row is tapped: the selected interest, or null when the
 * tap deselected one.
 */
interface OnInterestSelectedListener {
    fun onInterestUpdated(interest: Interest?)
}
