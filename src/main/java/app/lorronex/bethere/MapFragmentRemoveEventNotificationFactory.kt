/*
 * Each invoke returns a new MutableLiveData<String> with no initial value set.
 */
package app.lorronex.bethere

import androidx.lifecycle.MutableLiveData

internal object MapFragmentRemoveEventNotificationFactory : Function0<MutableLiveData<String>> {
    override fun invoke(): MutableLiveData<String> = MutableLiveData()
}
