/*
 * Shows a list of strings in cell_text rows and reports each tap through a
 * TransferDetailsTextAdapterInterface. It passes the tapped string and the list type fixed at
 * construction, so one listener can serve more than one list.
 */
package app.lorronex.bethere.activities.createevent.business

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.R

class TransferDetailsTextAdapter(
    private val mContext: Context,
    private val array: List<String>,
    private val transferDetailsRecyclerType: TransferDetailsRecyclerType
): RecyclerView.Adapter<TransferDetailsTextAdapter.ViewHolder>() {

    /**
     * Set through useInterface. A tap before that throws, because the field is lateinit.
     */
    lateinit var textAdapterInterface: TransferDetailsTextAdapterInterface

    fun useInterface (adapterInterface: TransferDetailsTextAdapterInterface) {
        this.textAdapterInterface = adapterInterface
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView: TextView = itemView.findViewById(R.id.textview_TextCell)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.cell_text, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val text: String = array[position]

        holder.textView.text = text

        // The listener captures this position's string and is replaced whenever the row is
        // rebound.
        holder.itemView.setOnClickListener {
            handleClickInAdapter(text)
        }
    }

    private fun handleClickInAdapter(text: String) {
        textAdapterInterface.handleClickInFragment(text, transferDetailsRecyclerType)
    }

    override fun getItemCount(): Int {
        return array.size
    }

}
