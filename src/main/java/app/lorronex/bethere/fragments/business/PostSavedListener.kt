/*
 * Success callback taking a Void? result; it only writes a fixed debug log message.
 */
package app.lorronex.bethere.fragments.business

import android.util.Log

internal object PostSavedListener : (Void?) -> Unit {

    override fun invoke(result: Void?) {
        Log.d("TAG", "Successfully saved post to 'user-posts-public'")
    }
}
