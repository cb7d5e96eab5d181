/*
 * Success callback that only logs once the post is saved to 'business-posts-public'.
 */
package app.lorronex.bethere.activities.createevent

import android.util.Log

internal object BusinessPostsPublicSavedLogger : (Void?) -> Unit {
    override fun invoke(p1: Void?) {
        Log.d("TAG", "Successfully saved post to 'business-posts-public'")
    }
}
