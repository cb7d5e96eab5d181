/*
 * Callable object that takes a write result, ignores it and logs that saving to going-users
 * succeeded.
 */
package app.lorronex.bethere.activities.createevent.business

import android.util.Log

private class GoingUsersSavedLogger : (Void?) -> Unit {
    override fun invoke(result: Void?) {
        Log.d("CEPreviewActivity", "Successfully saved eventID to 'going-users'")
    }
}
