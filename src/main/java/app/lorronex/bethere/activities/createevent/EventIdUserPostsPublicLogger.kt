/*
 * Success callback that only logs once the event ID is saved to 'user-posts-public'.
 */
package app.lorronex.bethere.activities.createevent

import android.util.Log

internal object EventIdUserPostsPublicLogger : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
        Log.d("CEPreviewActivity", "Successfully saved eventID to 'user-posts-public'")
    }
}
