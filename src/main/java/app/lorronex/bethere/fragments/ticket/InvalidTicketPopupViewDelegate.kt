package app.lorronex.bethere.fragments.ticket

/// The delegate of the invalid ticket popup view.
interface InvalidTicketPopupViewDelegate {
    /// Close the invalid ticket popup view.
    fun closeInvalidTicketPopup()
}
