/*
 * Each invoke builds a separate, initially empty MutableLiveData<Unit>, so instances are not
 * shared.
 */
package app.lorronex.bethere

import androidx.lifecycle.MutableLiveData

internal object MapFragmentIsFetchingPostsNotificationFactory : Function0<MutableLiveData<Unit>> {
    override fun invoke(): MutableLiveData<Unit> = MutableLiveData()
}
