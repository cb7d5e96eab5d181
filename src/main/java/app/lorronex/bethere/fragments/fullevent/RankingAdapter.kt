/*
 * Shows a ranking in a RecyclerView, one row per RankingData entry in list order.
 * onCreateViewHolder inflates the ranking_item_view row, and the holder looks up its three labels
 * once. onBindViewHolder then copies the position, username and assists text straight into those
 * labels. The list is fixed at construction, and its size is the item count.
 */
package app.lorronex.bethere.fragments.fullevent

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R

class RankingAdapter(
    private val rankingDataList: List<RankingData>
) : RecyclerView.Adapter<RankingAdapter.RankingViewHolder>() {

    /**
     * Caches the label lookups so that binding a row needs no findViewById calls.
     */
    inner class RankingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val positionLabel: TextView = view.findViewById(R.id.positionLabel)
        val usernameLabel: TextView = view.findViewById(R.id.usernameLabel)
        val assistsLabel: TextView = view.findViewById(R.id.assistsLabel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankingViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.ranking_item_view, parent, false)

        return RankingViewHolder(view)
    }

    override fun onBindViewHolder(holder: RankingViewHolder, position: Int) {
        val data = rankingDataList[position]
        holder.positionLabel.text = data.position
        holder.usernameLabel.text = data.username
        holder.assistsLabel.text = data.assists
    }

    override fun getItemCount(): Int {
        return rankingDataList.size
    }
}
