/*
 * Declares a callback that delivers either a signature string or an error message.
 */
package app.lorronex.bethere.activities.createevent

public interface SignatureCallback {
    fun onSignatureReceived(signature: String)
    fun onError(error: String)
}
