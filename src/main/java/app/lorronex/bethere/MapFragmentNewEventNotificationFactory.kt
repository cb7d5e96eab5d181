/*
 * Each invoke yields a new MutableLiveData<Event> that holds no event until one is set or posted.
 */
package app.lorronex.bethere

import androidx.lifecycle.MutableLiveData
import app.lorronex.bethere.model.Event

// Factory for MapFragment notifications
internal object MapFragmentNewEventNotificationFactory : Function0<MutableLiveData<Event>> {
    override fun invoke(): MutableLiveData<Event> = MutableLiveData()
}
