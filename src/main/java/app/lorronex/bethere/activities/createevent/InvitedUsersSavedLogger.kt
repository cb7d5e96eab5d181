/*
 * Success callback that only logs a debug message under the CEPreviewActivity tag, naming
 * 'invited-users'.
 */
package app.lorronex.bethere.activities.createevent

import android.util.Log

internal object InvitedUsersSavedLogger : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
        Log.d("CEPreviewActivity", "Successfully saved usersToInviteDictionary to 'invited-users'")
    }
}
