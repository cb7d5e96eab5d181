/*
 * Marks whether attending an event costs money or is free.
 */
package app.lorronex.bethere.model

import java.io.Serializable

enum class EventPriceType: Serializable {
    Paid,
    Free
}
