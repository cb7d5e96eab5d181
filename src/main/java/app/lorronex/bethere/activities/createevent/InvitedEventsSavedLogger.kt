/*
 * Success callback that only logs once the event is saved to 'invited-events'.
 */
package app.lorronex.bethere.activities.createevent

import android.util.Log

internal object InvitedEventsSavedLogger : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
        Log.d("CEPreviewActivity", "Successfully saved event to 'invited-events'")
    }
}
