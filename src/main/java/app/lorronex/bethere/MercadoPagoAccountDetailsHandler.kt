/*
 * Reads the result of a Firebase callable function and sets the shared mercadoPagoUser from its
 * status field. A "connected" status builds a MercadoPagoUser from first name, last name and
 * email. Every other status, and a missing status, clears mercadoPagoUser. A result that is not a
 * map returns early and leaves mercadoPagoUser as it was.
 */
package app.lorronex.bethere

import app.lorronex.bethere.model.MercadoPagoUser
import com.google.firebase.functions.HttpsCallableResult

object MercadoPagoAccountDetailsHandler : Function1<HttpsCallableResult, Unit> {
    override fun invoke(task: HttpsCallableResult) {
        val result = task.data as? Map<String, Any> ?: return

        when (result["status"] as? String) {
            "not_connected", "token_invalid" -> {
                mercadoPagoUser = null
            }
            "connected" -> {
                // Missing fields get placeholder text; for example, firstName "Sam" with no
                // lastName gives the name "Sam No last name".
                val email = (result["email"] as? String) ?: "No email"
                val firstName = (result["firstName"] as? String) ?: "No first name"
                val lastName = (result["lastName"] as? String) ?: "No last name"

                mercadoPagoUser = MercadoPagoUser(
                    "$firstName $lastName",
                    email
                )
            }
            else -> {
                mercadoPagoUser = null
            }
        }
    }
}
