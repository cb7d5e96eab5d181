package app.lorronex.bethere.adapters

import android.content.Context

/**
 * Package-level and null until assigned, so every reader has to handle null.
 */
var eventsAdapterContext: Context? = null
