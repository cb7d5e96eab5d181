/*
 * Serializable enum with two constants, Manual and Automatic.
 */
package app.lorronex.bethere.model

import java.io.Serializable

enum class AccessControlType: Serializable {
    Manual,
    Automatic,
}
