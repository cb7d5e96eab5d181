/*
 * Marks an event as private or public to its audience.
 */
package app.lorronex.bethere.model

import java.io.Serializable

enum class EventPrivacyType: Serializable {
    Private,
    Public
}
