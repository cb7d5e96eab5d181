/*
 * Three text alignment values, plus a parser from their names.
 */
package app.lorronex.bethere.model

import java.io.Serializable

enum class TextAlignment: Serializable {
    left,
    center,
    right
}

/**
 * The match is exact and case-sensitive, so "Left" or "" gives null.
 */
fun stringToTextAlignment(string: String): TextAlignment? = when (string) {
    "left" -> TextAlignment.left
    "center" -> TextAlignment.center
    "right" -> TextAlignment.right
    else -> null
}
