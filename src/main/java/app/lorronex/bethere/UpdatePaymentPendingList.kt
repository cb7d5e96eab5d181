package app.lorronex.bethere

import app.lorronex.bethere.managers.PaymentPendingManager

// waits for the payment pending event ids and then replaces the local cache with them
suspend fun updatePaymentPendingList() {
    // Awaited before clearing, so the cache is never empty during the wait.
    val temp = PaymentPendingManager.getPaymentPendingEventIDsAsync()
    currentUserPaymentPendingEventIDs.clear()
    currentUserPaymentPendingEventIDs.addAll(temp)
}
