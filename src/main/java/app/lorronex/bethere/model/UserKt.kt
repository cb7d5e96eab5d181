/*
 * Converts camelCase strings to lowercase snake_case and maps stored interest names onto Interest
 * constants, dropping names that match none.
 */
@file:JvmName("UserKt")

package app.lorronex.bethere.model

import app.lorronex.bethere.activities.onboarding.Interest

/**
 * Puts '_' before each uppercase letter except at the start and lowercases every letter, so
 * "liveMusic" becomes "live_music".
 */
fun camelCaseToSnakeCase(input: String): String {
    return input.fold(StringBuilder()) { acc, char ->
        if (acc.isNotEmpty() && char.isUpperCase()) {
            acc.append('_')
        }
        acc.append(char.lowercaseChar())
    }.toString()
}

// Stored interests are camelCase; enum constants are their UPPER_SNAKE_CASE form
fun mapInterestsFromDatabase(interestsList: List<String>): List<Interest> {
    return interestsList.map { interest ->
        Interest.entries.find { it.toString() == camelCaseToSnakeCase(interest).uppercase() }
    }.filterNotNull()
}
