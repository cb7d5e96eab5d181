package app.lorronex.bethere.fragments.chats

/**
 * Determines if the chat cell is clicked
 */
var isChatCellClicked: Boolean = false

/**
 * Determines if the scan ticket view is clicked
 */
var isScanTicketClicked: Boolean = false

/**
 * Determines if the "Chat" button is clicked
 */
var isChatFromCellClicked: Boolean = false
