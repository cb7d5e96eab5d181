/*
 * Shows a list of strings in a RecyclerView and forwards the tapped string to the listener
 * registered through useInterface. Along with the string, it passes the CountryTextType given at
 * construction, so one listener can tell apart several lists that use this adapter.
 */
package app.lorronex.bethere.activities.onboarding

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R

class TextAdapter(private var mContext: Context,
                  private var array: List<String>,
                  private var countryTextType: CountryTextType,
                  ): RecyclerView.Adapter<TextAdapter.ViewHolder>() {

    /**
     * Set this through useInterface before any row can be tapped, because reading an unset
     * lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var textAdapterInterface: TextAdapterInterface

    fun useInterface(adapterInterface: TextAdapterInterface) {
        textAdapterInterface = adapterInterface
    }


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView: TextView = itemView.findViewById(R.id.textview_TextCell)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextAdapter.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.cell_text, parent, false)

        return ViewHolder(view)

    }


    override fun onBindViewHolder(holder: TextAdapter.ViewHolder, position: Int) {
        val text = array[position]

        holder.textView.text = text

        // Each bind replaces the listener, so a recycled holder reports the text of the row it now
        // shows.
        holder.itemView.setOnClickListener {
            handleClickInAdapter(text)
        }

    }



    override fun getItemCount(): Int {
        return array.size;
    }


    private fun handleClickInAdapter(text: String) {
        textAdapterInterface.handleClickInFragment(text, countryTextType)
    }
}
