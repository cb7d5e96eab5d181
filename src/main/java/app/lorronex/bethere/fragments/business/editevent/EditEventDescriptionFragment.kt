/*
 * Lets the user edit an event's description in one text field, prefilled from the fragment
 * arguments. Done hides the keyboard, sends the field's current text to the callback set through
 * useInterface, and then closes. Back closes without sending. Closing pops the top back stack
 * entry, or finishes the host activity if the stack is empty. useInterface must be called before
 * Done is tapped, because the callback is a lateinit property.
 */
package app.lorronex.bethere.fragments.business.editevent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.lorronex.bethere.R
import app.lorronex.bethere.utils.hideKeyboard

class EditEventDescriptionFragment : Fragment() {
    /**
     * The starting text; it stays empty when there are no arguments or the stored string is null.
     */
    private var description: String = ""

    private lateinit var backButton: Button
    private lateinit var doneButton: Button
    private lateinit var descriptionEditText: EditText

    /**
     * Calling Done throws if this is still unset.
     */
    lateinit var editEventDescriptionFragmentInterface: EditEventDescriptionFragmentInterface

    fun useInterface(adapterInterface: EditEventDescriptionFragmentInterface) {
        editEventDescriptionFragmentInterface = adapterInterface
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            description = it.getString(ARG_PARAM_DESCRIPTION) ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_edit_event_description, container, false)

        backButton = view.findViewById(R.id.back_button_EditEventDescriptionFragment)
        doneButton = view.findViewById(R.id.done_button_EditEventDescriptionFragment)
        descriptionEditText = view.findViewById(R.id.description_editText_EditEventDescriptionFragment)

        // Prefills the field with the value read in onCreate.
        descriptionEditText.setText(description)

        // Asks the window to keep the soft keyboard hidden. This is set on the activity's window,
        // and nothing here resets it after the fragment closes.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        backButton.setOnClickListener {
           closeFragment()
        }

        doneButton.setOnClickListener {
            // Hides the keyboard before the view goes away.
            hideKeyboard(requireActivity())
            // Sends the text exactly as typed, without trimming; an empty field sends an empty
            // string.
            editEventDescriptionFragmentInterface.handleSendDescription(descriptionEditText.text.toString())
            closeFragment()
        }
        return view
    }
    private fun closeFragment() {
        // Requires attachment to a FragmentActivity; otherwise the cast throws.
        val hostActivity = context as FragmentActivity
        val fragmentManager = hostActivity.supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        } else {
            hostActivity.finish()
        }
    }

    companion object {
        private const val ARG_PARAM_DESCRIPTION = "description"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param description The description to edit.
         * @return A new instance of fragment EditEventDescriptionFragment.
         */
        @JvmStatic
        fun newInstance(description: String) =
            EditEventDescriptionFragment().apply {
                // Stores the description under the key that onCreate reads back.
                arguments = Bundle().apply {
                    putString(ARG_PARAM_DESCRIPTION, description)
                }
            }
    }
}
