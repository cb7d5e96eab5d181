/*
 * Success callback that only logs once the event ID is saved to 'going-users'.
 */
package app.lorronex.bethere.activities.createevent

import android.util.Log

internal object GoingUsersEventIdLogger : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
        Log.d("CEPreviewActivity", "Successfully saved eventID to 'going-users'")
    }
}
