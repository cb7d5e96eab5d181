/*
 * Callback that returns edited bank account details for an event.
 */
package app.lorronex.bethere.fragments.business.editevent

import app.lorronex.bethere.model.BankAccountDetails

interface EditTransferDetailsFragmentInterface {
    fun handleSendBankAccountDetails(bankAccountDetails: BankAccountDetails)
}
