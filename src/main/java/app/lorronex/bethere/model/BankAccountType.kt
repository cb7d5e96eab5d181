package app.lorronex.bethere.model

import java.io.Serializable

/**
 * Each constant carries a short description, e.g. SavingsAccount gives "Savings".
 */
enum class BankAccountType(val description: String) : Serializable {
    CheckingAccount("Checking"),
    SavingsAccount("Savings"),
    SightAccount("Sight")
}
