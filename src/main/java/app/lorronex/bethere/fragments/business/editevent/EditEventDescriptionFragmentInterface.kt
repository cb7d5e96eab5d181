/*
 * Callback that receives the edited description text when Done is tapped.
 */
package app.lorronex.bethere.fragments.business.editevent

interface EditEventDescriptionFragmentInterface {
    fun handleSendDescription(description: String)
}
