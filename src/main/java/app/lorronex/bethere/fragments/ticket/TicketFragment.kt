package app.lorronex.bethere.fragments.ticket

/**
 * Indicates whether the ticket has been clicked.
 *
 * This variable is used to track the state of the ticket interaction.
 * It can be set to true when the ticket is clicked and reset to false as needed.
 */
private var isTicketClicked: Boolean = false

/**
 * Checks if the ticket has been clicked.
 *
 * @return Boolean indicating whether the ticket is clicked.
 */
fun isTicketClicked(): Boolean {
    // File-level state: one flag is shared by every caller in the process, not kept per fragment
    // or ticket.
    return isTicketClicked
}

/**
 * Sets the clicked state of the ticket.
 *
 * @param clicked Boolean value indicating whether the ticket should be marked as clicked.
 */
fun setTicketClicked(clicked: Boolean) {
    // Nothing here resets it, so callers must clear it themselves.
    isTicketClicked = clicked
}
