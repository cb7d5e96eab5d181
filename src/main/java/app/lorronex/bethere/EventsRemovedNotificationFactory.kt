/*
 * Each call hands back a new, empty MutableLiveData holding a list of strings.
 */
package app.lorronex.bethere

import androidx.lifecycle.MutableLiveData

object EventsRemovedNotificationFactory : Function0<MutableLiveData<ArrayList<String>>> {
    override fun invoke(): MutableLiveData<ArrayList<String>> {
        return MutableLiveData<ArrayList<String>>()
    }
}
