/*
 * Names three event details: name, start date and time, and location.
 */
package app.lorronex.bethere.model

import java.io.Serializable

enum class TextIncludeType: Serializable {
    EventName,
    StartDateTime,
    Location
}
