/*
 * Wraps a single BankAccountDetails as a serializable bank-transfer payment record.
 */
package app.lorronex.bethere.model

import java.io.Serializable

class BankTransferPaymentDetails(
        val bankAccountDetails: BankAccountDetails
) : Serializable
