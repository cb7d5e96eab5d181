/*
 * Serializable enum with three constants: Street, URL and NotChosen.
 */
package app.lorronex.bethere.model

import java.io.Serializable

enum class AddressType: Serializable {
    Street,
    URL,
    NotChosen
}
