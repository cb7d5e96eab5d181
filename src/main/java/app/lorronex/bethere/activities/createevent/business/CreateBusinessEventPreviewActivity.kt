package app.lorronex.bethere.activities.createevent.business

import app.lorronex.bethere.activities.onboarding.Interest

const val CBEPreviewActivityTag: String = "CBEPreviewActivity"
const val RequestCodeCreateBusinessEventPreviewActivity = 157

/**
 * Lowercases each '_'-separated part and capitalizes all but the first, so "LIVE_MUSIC" becomes
 * "liveMusic".
 */
fun String.toCamelCase(): String = this
        .split('_')
        .mapIndexed { index, s -> if (index > 0) s.toLowerCase().capitalize() else s.toLowerCase() }
        .joinToString("")

fun stringRepresentation(interest: Interest): String = interest.toString().toCamelCase()
