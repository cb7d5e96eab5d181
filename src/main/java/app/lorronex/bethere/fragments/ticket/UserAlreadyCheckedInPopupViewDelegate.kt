/*
 * Declares the single callback UserAlreadyCheckedInPopupView calls after hiding itself.
 */
package app.lorronex.bethere.fragments.ticket

interface UserAlreadyCheckedInPopupViewDelegate {
    fun closeErrorPopup()
}
