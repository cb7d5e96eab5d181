/*
 * Collects a street address plus optional apartment/floor and building lines for an event and
 * returns them as a single string. newInstance packs the address and coordinates into arguments,
 * and onCreate copies them into public fields before onCreateView pre-fills the street field. When
 * Done is tapped, a non-empty street address is merged with the other two fields by
 * editFullAddress and passed to the listener set through useInterface. The fragment then removes
 * itself. Back closes it without sending anything.
 */
package app.lorronex.bethere.fragments.business.editevent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.lorronex.bethere.R

class EditEventLocationDetailsFragment : Fragment() {
    /**
     * Set through useInterface. It must be set before Done is tapped with a non-empty street
     * address, or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var editEventLocationDetailsFragmentInterface: EditEventLocationDetailsFragmentInterface

    private lateinit var backButton: Button
    private lateinit var doneButton: Button

    private lateinit var streetAddressEditText: EditText
    private lateinit var aptFloorEditText: EditText
    private lateinit var businessBuildingEditText: EditText

    /**
     * These defaults stay in place when the fragment is created without arguments.
     */
    var eventAddressFromCEWhere = ""
    var eventLatitudeFromCEWhere = 0.0
    var eventLongitudeFromCEWhere = 0.0

    fun useInterface(adapterInterface: EditEventLocationDetailsFragmentInterface) {
        this.editEventLocationDetailsFragmentInterface = adapterInterface
    }

    companion object {
        /**
         * Stores the values under the keys "address", "lat" and "long", which onCreate reads back.
         */
        @JvmStatic
        fun newInstance(
            address: String, lat: Double, long: Double
        ): EditEventLocationDetailsFragment {
            val fragment = EditEventLocationDetailsFragment()
            val args = Bundle()
            args.putString("address", address)
            args.putDouble("lat", lat)
            args.putDouble("long", long)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing address becomes an empty string, and missing coordinates read as 0.0.
            eventAddressFromCEWhere = it.getString("address").orEmpty()
            eventLatitudeFromCEWhere = it.getDouble("lat")
            eventLongitudeFromCEWhere = it.getDouble("long")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_edit_event_location_details, container, false)
        backButton = view.findViewById(R.id.back_button_EditEventLocationDetailsFragment)
        doneButton = view.findViewById(R.id.done_button_EditEventLocationDetailsFragment)
        streetAddressEditText =
            view.findViewById(R.id.streetAddress_editText_EditEventLocationDetailsFragment)
        aptFloorEditText =
            view.findViewById(R.id.aptFloor_editText_EditEventLocationDetailsFragment)
        businessBuildingEditText =
            view.findViewById(R.id.businessBuilding_editText_EditEventLocationDetailsFragment)

        // Only the street field is pre-filled; the apartment and building fields start from the
        // layout's content.
        streetAddressEditText.setText(eventAddressFromCEWhere)

        backButton.setOnClickListener {
            closeFragment()
        }
        doneButton.setOnClickListener {
            val streetAddress = streetAddressEditText.text.toString()
            val aptFloor = aptFloorEditText.text.toString()
            val businessBuilding = businessBuildingEditText.text.toString()

            // Only the street address is required, and the other two fields may be blank.
            // Whitespace counts as non-empty because the text is not trimmed.
            if (streetAddress.isEmpty()) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.toast_no_address_error),
                    Toast.LENGTH_SHORT
                ).show()
            }
            else {
                val fullAddress = editFullAddress(streetAddress, aptFloor, businessBuilding)
                // The listener receives the merged string before the fragment is popped.
                editEventLocationDetailsFragmentInterface.handleSendAddress(fullAddress)
                closeFragment()
            }
        }

        return view
    }

    /**
     * Pops the activity's top back-stack entry if there is one; otherwise it finishes the whole
     * activity.
     */
    private fun closeFragment() {
        val context = context as FragmentActivity
        val fragmentManager = context.supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) fragmentManager.popBackStack()
        else context.finish()
    }

    // Appends the non-empty apartment/floor and building lines to the street address, one per line.
    private fun editFullAddress(address1: String, address2: String, address3: String): String {
        val fullAddress: String
        when {
            // For example, ("12 Main St", "", "Bldg B") takes the first inner branch and gives "12
            // Main St\nBldg B", while two blank extras return the street address unchanged.
            address2 != "" || address3 != "" -> {
                when {
                    address2 == "" && address3 != "" -> fullAddress =
                        address1 + "\n" + address3
                    address2 != "" && address3 == "" -> fullAddress =
                        address1 + "\n" + address2
                    address2 != "" && address3 != "" -> fullAddress =
                        address1 + "\n" + address2 + "\n" + address3
                    else -> fullAddress = ""
                }
            }
            else -> fullAddress = address1
        }

        return fullAddress
    }
}
