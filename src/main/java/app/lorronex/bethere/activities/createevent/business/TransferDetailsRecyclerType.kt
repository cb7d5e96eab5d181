/*
 * Tags which list a tapped string came from: banks or account types.
 */
package app.lorronex.bethere.activities.createevent.business

import java.io.Serializable

enum class TransferDetailsRecyclerType : Serializable {
    Bank, BankAccountType
}
