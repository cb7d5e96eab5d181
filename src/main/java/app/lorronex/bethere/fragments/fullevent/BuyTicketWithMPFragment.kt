package app.lorronex.bethere.fragments.fullevent

/**
 * Top-level, so one flag is shared process-wide rather than held per fragment instance.
 */
var isBuyTicketWithMPClicked = false
