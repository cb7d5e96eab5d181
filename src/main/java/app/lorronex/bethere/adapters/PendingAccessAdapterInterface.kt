/*
 * Lets a host react to a row's see-answers and confirm-access taps.
 */
package app.lorronex.bethere.adapters

import app.lorronex.bethere.model.User

interface PendingAccessAdapterInterface {
    fun pressSeeAnswers(user: User)
    fun pressConfirmAccess(user: User)
}
