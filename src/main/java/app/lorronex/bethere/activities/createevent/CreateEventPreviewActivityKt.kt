/*
 * Holds the log tag and three distinct request codes for the event creation screens.
 */
@file:JvmName("CreateEventPreviewActivityKt")

package app.lorronex.bethere.activities.createevent

const val CEPreviewActivityTag = "CEPreviewActivity"

const val RequestCodeCreateEventPreviewActivity = 156
const val RequestCodeCECoverActivity = 24
const val RequestCodeGalleryPhotosForCoverBackground = 161
