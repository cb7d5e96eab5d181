/*
 * Each call returns a new, empty MutableLiveData<Unit>, which carries signals without any payload.
 */
package app.lorronex.bethere

import androidx.lifecycle.MutableLiveData

internal object MapFragmentFetchedPostsNotificationFactory : Function0<MutableLiveData<Unit>> {
    override fun invoke(): MutableLiveData<Unit> = MutableLiveData()
}
