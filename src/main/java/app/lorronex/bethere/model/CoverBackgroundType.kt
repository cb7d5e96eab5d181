package app.lorronex.bethere.model

import java.io.Serializable

/**
 * Background types of Cover.
 */
enum class CoverBackgroundType: Serializable {
    /**
     * Enums serialize by constant name, so renaming a constant breaks deserialization.
     */
    SolidColor,     // solid color
    Gradient,       // gradient
    Photo,          // photo
}
