/*
 * Lists four kinds of text that can appear on an event cover.
 */
package app.lorronex.bethere.adapters

enum class CoverTextViewType {
    EventName,
    StartDateTime,
    Location,
    SafetyMeasures,
}
