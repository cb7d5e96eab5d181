/*
 * Callback that receives the chosen activity tag on Done; null means no tag.
 */
package app.lorronex.bethere.fragments.business.editevent

import app.lorronex.bethere.activities.onboarding.Interest

interface EditEventActivityTagFragmentInterface {
    fun handleSendActivityTag(interest: Interest?)
}
