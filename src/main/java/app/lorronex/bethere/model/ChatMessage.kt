/*
 * Serializable chat message with text, sender, two Event references and a Long timestamp.
 */
package app.lorronex.bethere.model

import java.io.Serializable

/**
 * Serializing a message also serializes its Event and User objects, so those must be Serializable.
 */
class ChatMessage(val messageID: String,
                  val event: Event,
                  val text: String,
                  val fromUser: User,
                  val toEvent: Event,
                  val timestamp: Long): Serializable
