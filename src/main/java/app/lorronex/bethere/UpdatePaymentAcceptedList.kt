package app.lorronex.bethere

import app.lorronex.bethere.managers.PaymentAcceptedManager

// waits for the payment accepted event ids and then replaces the local cache with them
suspend fun updatePaymentAcceptedList() {
    // Awaited before clearing, so the cache is never empty during the wait.
    val temp = PaymentAcceptedManager.getPaymentAcceptedEventIDsAsync()
    currentUserPaymentAcceptedEventIDs.clear()
    currentUserPaymentAcceptedEventIDs.addAll(temp)
}
