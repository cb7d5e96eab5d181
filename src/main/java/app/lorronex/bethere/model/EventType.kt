/*
 * Tells whether an event is run by a person or a business.
 */
package app.lorronex.bethere.model

import java.io.Serializable

enum class EventType : Serializable {
    Person,
    Business
}
