/*
 * Success callback that only logs once the post is saved to 'user-posts'.
 */
package app.lorronex.bethere.activities.createevent

import android.util.Log

internal object UserPostsSavedLogger : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
        Log.d("CEPreviewActivity", "Successfully saved post to 'user-posts'")
    }
}
