package app.lorronex.bethere.fragments.ticket

/**
 * The SuccessfullyCheckedInPopupViewDelegate interface is used to handle
 * the closing of a popup view that indicates successful check-in.
 */
interface SuccessfullyCheckedInPopupViewDelegate {

    /**
     * Closes the successful check-in popup.
     *
     * This method is called when a popup indicating successful check-in needs to be closed.
     */
    fun closeSuccessfulPopup()
}
