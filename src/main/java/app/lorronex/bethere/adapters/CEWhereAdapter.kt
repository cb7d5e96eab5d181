/*
 * Lists Place results as two-line cells showing addressLine0 and addressLine1. Tapping a cell
 * sends that place's latitude and longitude to the registered CEWhereAdapterInterface and then
 * hides the keyboard. The listener must be set through useInterface before any tap. The Context
 * must be a FragmentActivity, because handlePinAddressInAdapter casts it and a failed cast throws
 * ClassCastException.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.Place
import app.lorronex.bethere.utils.hideKeyboard

class CEWhereAdapter(private var mContext: Context,
                     private var mPlaces: List<Place>,
                     private var isFragment: Boolean = false)
    : RecyclerView.Adapter<CEWhereAdapter.CEWhereAdapterViewHolder>() {



    class CEWhereAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var addressTextView: TextView = itemView.findViewById(R.id.address_textview_LocationCellCEWhere)
        var cityStateCountryTextView: TextView = itemView.findViewById(R.id.citystatecountry_textview_LocationCellCEWhere)


    }



    /**
     * This is lateinit, so a tap before useInterface throws UninitializedPropertyAccessException.
     */
    lateinit var ceWhereAdapterInterface: CEWhereAdapterInterface

    fun useInterface(adapterInterface: CEWhereAdapterInterface) {
        ceWhereAdapterInterface = adapterInterface
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CEWhereAdapterViewHolder {
        // Inflates with the parent's context rather than mContext, so the rows take the
        // RecyclerView's theme.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_location_cewhere, parent, false)
        return CEWhereAdapterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mPlaces.size
    }

    override fun onBindViewHolder(holder: CEWhereAdapterViewHolder, position: Int) {
        val place = mPlaces[position]

        // The coordinates are copied at bind time, so the click sends the values this row was
        // bound with.
        val latitude = place.latitude
        val longitude = place.longitude
        val address = place.addressLine0
        val cityStateCountry = place.addressLine1

        holder.addressTextView.text = address
        holder.cityStateCountryTextView.text = cityStateCountry

        holder.itemView.setOnClickListener {
            handlePinAddressInAdapter(latitude, longitude)

        }
    }

    /**
     * The listener runs first and the keyboard is hidden afterwards, so if the cast fails, the
     * listener has already received the coordinates.
     */
    private fun handlePinAddressInAdapter(latitude: Double, longitude: Double) {
        ceWhereAdapterInterface.handlePinAddressInFragment(latitude, longitude)
        hideKeyboard(mContext as FragmentActivity)
    }
}
