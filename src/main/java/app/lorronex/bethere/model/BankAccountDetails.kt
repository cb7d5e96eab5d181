/*
 * Holds one bank account's details in read-only properties, serialized together with its Bank and
 * BankAccountType values.
 */
package app.lorronex.bethere.model

import java.io.Serializable

class BankAccountDetails(
        val accountName: String,
        val accountBank: Bank,
        val accountRut: String,
        val bankAccountType: BankAccountType,
        val accountEmail: String,
        val accountNumber: String
) : Serializable
