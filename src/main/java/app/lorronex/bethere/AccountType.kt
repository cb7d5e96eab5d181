/*
 * Lists the two kinds of account; Serializable lets a value be written into a Bundle.
 */
package app.lorronex.bethere

import java.io.Serializable

enum class AccountType: Serializable{
    Person,
    Business
}
