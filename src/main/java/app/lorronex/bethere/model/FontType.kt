/*
 * Lists ten font choices; Java serialization stores enum constant names, so renaming one breaks
 * reading older serialized values.
 */
package app.lorronex.bethere.model

import java.io.Serializable

enum class FontType: Serializable {
    Antonio,
    BebasNeue,
    Lato,
    Poppins,
    Roboto,
    PermanentMarker,
    PressStart2P,
    Monoton,
    Knewave,
    FredokaOne
}
