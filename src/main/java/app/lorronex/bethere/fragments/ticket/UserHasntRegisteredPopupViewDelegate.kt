/*
 * Declares the single callback UserHasntRegisteredPopupView invokes after hiding itself.
 */
package app.lorronex.bethere.fragments.ticket

interface UserHasntRegisteredPopupViewDelegate {
    fun closeNotOnListErrorPopup()
}
