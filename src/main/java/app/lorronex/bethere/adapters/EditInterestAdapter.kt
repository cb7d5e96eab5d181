/*
 * Shows up to eight interests as tappable chips in a RecyclerView, each labelled with the
 * interest's string resource and filled with a color chosen by its category. onCreateViewHolder
 * inflates the item layout and onBindViewHolder hands the interest at that position to
 * ItemViewHolder.bind. bind sets the label, then the category background, then a click listener
 * that reports the holder's current adapter position to the supplied OnItemClickListener. The
 * listener receives only a position, so the caller must index into the same interests list to find
 * the tapped item.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.createDrawableWithBorder
import app.lorronex.bethere.activities.onboarding.Category
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.activities.onboarding.category

class EditInterestAdapter(
    private var mContext: Context,
    private val interests: List<Interest>,
    private val itemClickListener: OnItemClickListener // item click listener
): RecyclerView.Adapter<EditInterestAdapter.ItemViewHolder>() {

    /**
     * Callback for taps; position is an index into the interests list given to the constructor.
     */
    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    // create views for each RecyclerView item
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditInterestAdapter.ItemViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(
                R.layout.interest_item,
                parent,
                false)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: EditInterestAdapter.ItemViewHolder, position: Int) {
        val interest = interests[position]
        holder.bind(interest)
    }

    override fun getItemCount(): Int {
        // Caps the row count at eight: with 12 interests only indices 0 to 7 are bound, while with
        // 3 interests all three are.
        return minOf(8, interests.size)
    }

    // responsible for managing and displaying the views for each individual item in the list
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val interestLabel: TextView = itemView.findViewById(R.id.label_InterestItem)
        private val relativeLayout: RelativeLayout = itemView.findViewById(R.id.relativeLayout_InterestItem)

        fun bind(interest: Interest) {
            interestLabel.setTextColor(mContext.getColor(R.color.colorPrimaryDark1d))
            interestLabel.text = mContext.getString(interest.resId)

            val category = interest.category
            setAppearance(category)

            // item click handling
            itemView.setOnClickListener {
                // adapterPosition is read when the tap happens rather than at bind time, so it
                // follows moves; RecyclerView gives NO_POSITION (-1) for a holder no longer bound,
                // and that value is passed on unchanged.
                itemClickListener.onItemClick(adapterPosition) // Call the click listener method
            }
        }

        private fun setAppearance(category: Category) {
            // The when is used as a value with no else branch, so a new Category case will not
            // compile until it is given a color here.
            val colorResId = when (category) {
                Category.CULTURE_AND_ARTS -> R.color.categoryYellow
                Category.MUSIC_NIGHTLIFE -> R.color.categoryPink
                Category.OUTDOOR_AND_RECREATION -> R.color.categoryGreen
                Category.SPORTS_AND_FITNESS -> R.color.categoryBlue
                Category.CRAFTS -> R.color.categoryOrange
                Category.SOCIAL_AND_FOOD -> R.color.categoryLavender
                Category.CAREER_AND_EDUCATION -> R.color.categoryTurquoise
                Category.VOLUNTEERING -> R.color.categoryCoral
            }

            val backgroundColor = ContextCompat.getColor(mContext, colorResId)
            val border = createDrawableWithBorder(
                mContext,
                backgroundColor,
                backgroundColor,
                1,
                15)

            relativeLayout.background =  border
        }
    }
}
