/*
 * Tells whether a photo came from the device gallery or Unsplash.
 */
package app.lorronex.bethere.model

import java.io.Serializable

enum class PhotoType: Serializable {
    Gallery,
    Unsplash
}
