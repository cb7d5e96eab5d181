/*
 * Keeps a list of pending payment event IDs in sync with the child keys stored under
 * "payment-proof-events/<userID>" in Firebase Realtime Database. configure must run first, because
 * it sets the lateinit databaseRef and the scope. It reads the node once and appends each existing
 * key with the flag true. It then posts the initial-load notification and attaches a child
 * listener, which appends added keys with false and removes deleted ones. stopListening
 * invalidates any load still in progress, detaches the listener and empties the list.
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

object PaymentPendingManager {

    /**
     * Every change to the ID list here goes through this actor's suspend calls.
     */
    internal val paymentPendingActor = PaymentPendingArrayActor()
    private lateinit var databaseRef: DatabaseReference
    private var paymentPendingChildEventListener: ChildEventListener? = null
    /**
     * Captured when each load starts and incremented by stopListening. For example, a load starts
     * at 0 and stopListening makes the value 1, so the late success callback sees 0 != 1 and
     * returns without notifying or listening.
     */
    @Volatile private var loadGeneration = 0
    /**
     * Kept so stopListening can launch the clearing step.
     */
    var scope: CoroutineScope? = null

    // Notifications for UI updates
    val paymentPendingInitialLoadCompleteNotification: MutableLiveData<Unit> by lazy {
        MutableLiveData<Unit>()
    }
    val newPaymentPendingNotification: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val paymentPendingRemovedNotification: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    fun configure(currentUserID: String, coroutineScope: CoroutineScope) {
        scope = coroutineScope
        databaseRef = FirebaseDatabase.getInstance().reference.child("payment-proof-events").child(currentUserID)
        initialPaymentPendingLoadAndThenListen(coroutineScope)
    }

    private fun initialPaymentPendingLoadAndThenListen(scope: CoroutineScope) {
        val generation = loadGeneration
        databaseRef.get().addOnSuccessListener { snapshot ->
            if (generation != loadGeneration) return@addOnSuccessListener
            // A null or non-map value falls into the empty branch below.
            val dict = snapshot.value as? Map<String, Any>
            if (dict == null || dict.isEmpty()) {
                paymentPendingInitialLoadCompleteNotification.postValue(Unit)
                startListening(coroutineScope = scope)
                return@addOnSuccessListener
            }

            // Entries present at start-up are appended with the initial-load flag set.
            scope.launch {
                for (paymentPendingEventID in dict.keys) {
                    // A failed append skips only that ID, and the loop goes on.
                    try {
                        paymentPendingActor.append(paymentPendingEventID, true)
                    } catch (_: Exception) {
                    }
                }
                // Checked again because stopListening may have run while the appends were
                // suspended.
                if (generation != loadGeneration) return@launch
                paymentPendingInitialLoadCompleteNotification.postValue(Unit)
                startListening(coroutineScope = scope)
            }
        }.addOnFailureListener {
            if (generation != loadGeneration) return@addOnFailureListener
            paymentPendingInitialLoadCompleteNotification.postValue(Unit)
            startListening(coroutineScope = scope)
        }
    }

    internal fun startListening(coroutineScope: CoroutineScope) {
        paymentPendingChildEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val paymentPendingEventID = snapshot.key ?: return

                coroutineScope.launch {
                    paymentPendingActor.append(paymentPendingEventID, false)
                }
            }

            // Only a key being present or absent matters, so changes and moves are ignored.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) { }

            override fun onChildRemoved(snapshot: DataSnapshot) {
                val paymentPendingEventID = snapshot.key ?: return

                coroutineScope.launch {
                    paymentPendingActor.remove(paymentPendingEventID)

                    // Posted only after the removal has finished, so observers that read the list
                    // see it without this ID.
                    paymentPendingRemovedNotification.postValue(paymentPendingEventID)
                }
            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) { }
            override fun onCancelled(databaseError: DatabaseError) { }
        }

        databaseRef.addChildEventListener(paymentPendingChildEventListener!!)
    }

    fun stopListening() {
        loadGeneration++
        paymentPendingChildEventListener?.let {
            databaseRef.removeEventListener(it)
            paymentPendingChildEventListener = null
        }

        // If configure never ran, scope is null and nothing is cleared.
        scope?.launch {
            paymentPendingActor.removeAllPaymentPending()
        }
    }

    suspend fun getPaymentPendingEventIDsAsync(): List<String> {
        return paymentPendingActor.getPaymentPendingEventIDs()
    }
}
