package app.lorronex.bethere.activities.onboarding

// Maps a two-letter country code to its regional indicator symbols
fun String.toFlagEmoji(): String {
    // 0x1F1E6 is regional indicator A, so "US" gives U+1F1FA U+1F1F8. Lowercase or non-letter
    // input leaves that range, and strings shorter than two characters throw.
    val firstLetter: Int = (this[0].code - 'A'.code) + 0x1F1E6
    val secondLetter: Int = (this[1].code - 'A'.code) + 0x1F1E6
    return String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
}
