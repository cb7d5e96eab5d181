/*
 * One answer option with a fixed id and editable text.
 */
package app.lorronex.bethere.model

import java.io.Serializable

/**
 * Being a data class, equality and hashing compare both id and text.
 */
data class Option(val uniqueOptionId: String, var text: String): Serializable
