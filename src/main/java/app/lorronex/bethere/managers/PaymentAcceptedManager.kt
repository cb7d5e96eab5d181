/*
 * Mirrors one user's payment-accepted node in Firebase Realtime Database into
 * PaymentAcceptedArrayActor and tells observers through LiveData. configure stores the scope and
 * reference, reads the node once and appends each child key with a true flag. It then posts the
 * load-complete signal and attaches a child listener, which appends later keys with false and
 * removes deleted ones. stopListening detaches that listener, bumps listenGeneration so any load
 * still in flight gives up, and clears the actor on the stored scope.
 */
package app.lorronex.bethere.managers

import androidx.lifecycle.MutableLiveData
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object PaymentAcceptedManager {
    private lateinit var databaseRef: DatabaseReference
    private val paymentAcceptedActor = PaymentAcceptedArrayActor()
    private var paymentAcceptedChildEventListener: ChildEventListener? = null
    /**
     * Each load captures this value and compares it before every step, so a stop halts that load
     * even mid-append.
     */
    @Volatile private var listenGeneration = 0
    var scope: CoroutineScope? = null
    val paymentAcceptedInitialLoadCompleteNotification: MutableLiveData<Unit> by lazy { MutableLiveData<Unit>() }
    val newPaymentAcceptedNotification: MutableLiveData<String> by lazy { MutableLiveData<String>() }
    val paymentAcceptedRemovedNotification: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    fun configure(currentUserID: String, coroutineScope: CoroutineScope) {
        scope = coroutineScope
        databaseRef = FirebaseDatabase.getInstance().reference.child("payment-accepted-events").child(currentUserID)
        initialPaymentAcceptedLoadAndThenListen(coroutineScope)
    }

    private fun initialPaymentAcceptedLoadAndThenListen(coroutineScope: CoroutineScope) {
        // Every outcome (IDs found, none found, or a failed read) posts the load-complete signal
        // and then attaches the listener, so listening always starts after exactly one initial
        // read, unless stopListening was called in the meantime.
        val generation = listenGeneration
        databaseRef.get().addOnSuccessListener { snapshot: DataSnapshot ->
            if (generation != listenGeneration) return@addOnSuccessListener
            // Parse into list of event IDs
            val eventIDs = (snapshot.value as? Map<String, Any>)?.keys?.toList()
            if (eventIDs != null && eventIDs.isNotEmpty()) {
                coroutineScope.launch {
                    eventIDs.forEach { eventID ->
                        if (generation != listenGeneration) return@launch
                        try {
                            // The true flag marks IDs from the initial read, unlike the false
                            // passed by the listener.
                            paymentAcceptedActor.append(eventID, true)
                        } catch (e: Exception) {
                            // IDs that fail to append are skipped
                        }
                    }
                        if (generation != listenGeneration) return@launch
                        paymentAcceptedInitialLoadCompleteNotification.postValue(Unit)
                        // The listener is attached only after every append in this coroutine has
                        // returned.
                        startListening(coroutineScope)
                }
            } else {
                // Empty or missing node: no coroutine is launched, and signalling and listening
                // happen directly in the callback.
                paymentAcceptedInitialLoadCompleteNotification.postValue(Unit)
                startListening(coroutineScope)
            }
        }.addOnFailureListener {
            if (generation != listenGeneration) return@addOnFailureListener
            paymentAcceptedInitialLoadCompleteNotification.postValue(Unit)
            startListening(coroutineScope)
        }
    }

    private fun startListening(coroutineScope: CoroutineScope) {
        paymentAcceptedChildEventListener = object : ChildEventListener {
            // On attach, Firebase replays every existing child here, so IDs from the initial read
            // reach append again with the false flag.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val eventID = snapshot.key ?: return
                coroutineScope.launch {
                    paymentAcceptedActor.append(eventID, false)
                }
            }
            override fun onChildRemoved(snapshot: DataSnapshot) {
                val eventID = snapshot.key ?: return
                coroutineScope.launch {
                    paymentAcceptedActor.remove(eventID)
                    // Posted after remove returns, so an observer that then queries the actor no
                    // longer finds the ID.
                    paymentAcceptedRemovedNotification.postValue(eventID)
                }
            }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                // Changes are ignored
            }
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                // Moves are ignored
            }
            override fun onCancelled(databaseError: DatabaseError) {
                // Cancellation is ignored
            }
        }
        val databaseRef = this.databaseRef
        databaseRef.addChildEventListener(paymentAcceptedChildEventListener!!)
    }

    fun stopListening() {
        // The same listener object that was attached is removed before the field is cleared.
        paymentAcceptedChildEventListener?.let { databaseRef.removeEventListener(it) }
        paymentAcceptedChildEventListener = null
        listenGeneration++
        scope?.launch {
            paymentAcceptedActor.removeAllPaymentAccepted()
        }
    }
    /**
     * The list is read through the actor, so this call must run in a coroutine.
     */
    suspend fun getPaymentAcceptedEventIDsAsync(): List<String> = paymentAcceptedActor.getPaymentAcceptedEventIDs()
}
