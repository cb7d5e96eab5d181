package app.lorronex.bethere.fragments.chats

/**
 * Process-wide flag that resets to false whenever the process restarts.
 */
var isChatLogClicked: Boolean = false
