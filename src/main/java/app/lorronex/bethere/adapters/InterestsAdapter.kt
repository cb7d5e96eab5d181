/*
 * Shows interests grouped by category as one flat list, in which each category takes a header row
 * and then one row per interest. Every position is mapped back to a header or an interest by
 * walking the categories and counting rows. Taps on interest rows change the caller's
 * selectedIndices and the local selectedInterests together, report the change to the listener, and
 * then redraw every row. Headers and interest rows take their colour from the category: selected
 * rows are filled with the full colour, and unselected ones use a faint version of it.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.graphics.Color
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

import kotlin.math.roundToInt

/**
 * selectedIndices belongs to the caller and is changed in place on every tap. isSelectMultiple
 * chooses between toggling many interests and keeping at most one.
 */
class InterestsAdapter(
    private var mContext: Context,
    private val categories: List<Category>,
    private val listener: OnInterestSelectedListener? = null,
    private val selectedIndices: MutableList<IndexPath>,
    private val isSelectMultiple: Boolean,
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    /**
     * Keeps the selection as Interest objects so bind can test membership directly; the click
     * handler changes it together with selectedIndices.
     */
    private val selectedInterests = mutableSetOf<Interest>()

    // Each category takes one header row followed by one row per interest
    override fun getItemViewType(position: Int): Int {
        // With two categories of 3 and 2 interests, the headers sit at positions 0 and 4, and
        // every other position is an item.
        var currentIndex = 0
        categories.forEach { category ->
            if (position == currentIndex) {
                return TYPE_HEADER
            }
            // The + 1 counts the category's own header row.
            currentIndex += category.getInterests().size + 1
        }
        return TYPE_ITEM
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        return if (viewType == TYPE_HEADER) {
            val view =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.interest_header,
                    parent,
                    false,
                )
            HeaderViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.interest_item,
                    parent,
                    false,
                )
            ItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // For position 5 with categories of 3 and 2 interests: the first pass gives interestIndex
        // 4, which is not below 3, so currentIndex becomes 4. The second pass gives interestIndex
        // 0, so the second category's first interest is bound.
        var currentIndex = 0
        categories.forEach { category ->
            if (position == currentIndex) {
                (holder as HeaderViewHolder).bind(category)
                return
            }

            val interestIndex = position - currentIndex - 1
            if (interestIndex < category.getInterests().size) {
                (holder as ItemViewHolder).bind(category.getInterests()[interestIndex])
                return
            }

            currentIndex += category.getInterests().size + 1
        }
    }

    override fun getItemCount(): Int {
        // With categories of 3 and 2 interests this gives (3 + 1) + (2 + 1) = 7 rows.
        return categories.sumOf { it.getInterests().size + 1 }
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val headerLabel: TextView = itemView.findViewById(R.id.label_InterestHeader)

        fun bind(category: Category) {
            headerLabel.text = itemView.context.getString(category.resId)
            setHeaderTextColor(category)
        }

        private fun setHeaderTextColor(category: Category) {
            // This when has no else branch, so every Category value needs a colour here. Keep it
            // in step with the mapping in ItemViewHolder.bind.
            itemView.context.let { context ->
                val color =
                    when (category) {
                        Category.CULTURE_AND_ARTS -> R.color.categoryYellow
                        Category.MUSIC_NIGHTLIFE -> R.color.categoryPink
                        Category.OUTDOOR_AND_RECREATION -> R.color.categoryGreen
                        Category.SPORTS_AND_FITNESS -> R.color.categoryBlue
                        Category.CRAFTS -> R.color.categoryOrange
                        Category.SOCIAL_AND_FOOD -> R.color.categoryLavender
                        Category.CAREER_AND_EDUCATION -> R.color.categoryTurquoise
                        Category.VOLUNTEERING -> R.color.categoryCoral
                    }

                headerLabel.setTextColor(
                    ContextCompat.getColor(
                        context,
                        color,
                    ),
                )
            }
        }
    }

    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val interestLabel: TextView = itemView.findViewById(R.id.label_InterestItem)
        private val relativeLayout: RelativeLayout = itemView.findViewById(R.id.relativeLayout_InterestItem)

        init {
            // Every new item holder copies selectedIndices into selectedInterests. getOrNull skips
            // entries whose section or item is out of range, and the set ignores interests that
            // are already present.
            selectedIndices.forEach { indexPath ->
                val interest = categories.getOrNull(indexPath.section)?.getInterests()?.getOrNull(indexPath.item)
                interest?.let { selectedInterests.add(it) }
            }

            itemView.setOnClickListener {
                // adapterPosition is read at tap time, so the row's current position is used
                // rather than the one it had when the listener was attached.
                val (interest, category) = getInterestAndCategory(adapterPosition)
                if (interest != null && category != null) {
                    // The index path is rebuilt with indexOf, which returns the first matching
                    // category and the first matching interest.
                    val section = categories.indexOf(category)
                    val item = category.getInterests().indexOf(interest)
                    val indexPath = IndexPath(section, item)

                    // In multi-select mode a tap toggles a single interest. The listener receives
                    // the added interest, or null when one is removed.
                    if (isSelectMultiple) {
                        if (selectedInterests.contains(interest)) {
                            selectedInterests.remove(interest)
                            selectedIndices.remove(indexPath)
                            listener?.onInterestUpdated(null)
                        } else {
                            selectedInterests.add(interest)
                            selectedIndices.add(indexPath)
                            listener?.onInterestUpdated(interest)
                        }
                    } else {
                        // single select
                        if (!selectedInterests.contains(interest)) {
                            selectedInterests.clear()
                            selectedIndices.clear()
                            selectedInterests.add(interest)
                            selectedIndices.add(indexPath)
                            listener?.onInterestUpdated(interest)
                        } else {
                            selectedInterests.clear()
                            selectedIndices.clear()
                            listener?.onInterestUpdated(null)
                        }
                    }
                    // Every row is rebound, so a row deselected elsewhere, such as the previous
                    // choice in single-select mode, also loses its highlight.
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Walks the same row layout as onBindViewHolder and returns the interest together with its
         * category. It returns a pair of nulls when the position lies past the last category.
         */
        fun getInterestAndCategory(position: Int): Pair<Interest?, Category?> {
            var currentIndex = 0
            categories.forEach { category ->
                val interestIndex = position - currentIndex - 1
                if (interestIndex < category.getInterests().size) {
                    return category.getInterests()[interestIndex] to category
                }
                currentIndex += category.getInterests().size + 1
            }
            return null to null
        }

        fun setAppearance(
            colorResId: Int,
            isSelected: Boolean,
        ) {
            val color = ContextCompat.getColor(mContext, colorResId)
            // A selected row is filled with the full category colour. An unselected row is filled
            // with that colour at a tenth of its alpha, and the full colour is also passed as the
            // second colour.
            val backgroundColor = if (isSelected) color else modifyAlpha(color, 0.1f)
            relativeLayout.background = createDrawableWithBorder(mContext, backgroundColor, color, 1, 15)
        }

        fun modifyAlpha(
            color: Int,
            alpha: Float,
        ): Int {
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            // An opaque colour with alpha 255 and a factor of 0.1 gives 25.5, which roundToInt
            // turns into 26. The red, green and blue values stay unchanged.
            val newAlpha = (Color.alpha(color) * alpha).roundToInt()
            return Color.argb(newAlpha, red, green, blue)
        }

        fun bind(interest: Interest) {
            // Selection is decided by whether the interest is in selectedInterests, not by its
            // position.
            val mSelected = selectedInterests.contains(interest)

            interestLabel.text = itemView.context.getString(interest.resId) + "  "
            val category = interest.category

            when (category) {
                Category.CULTURE_AND_ARTS -> setAppearance(R.color.categoryYellow, mSelected)
                Category.MUSIC_NIGHTLIFE -> setAppearance(R.color.categoryPink, mSelected)
                Category.OUTDOOR_AND_RECREATION -> setAppearance(R.color.categoryGreen, mSelected)
                Category.SPORTS_AND_FITNESS -> setAppearance(R.color.categoryBlue, mSelected)
                Category.CRAFTS -> setAppearance(R.color.categoryOrange, mSelected)
                Category.SOCIAL_AND_FOOD -> setAppearance(R.color.categoryLavender, mSelected)
                Category.CAREER_AND_EDUCATION -> setAppearance(R.color.categoryTurquoise, mSelected)
                Category.VOLUNTEERING -> setAppearance(R.color.categoryCoral, mSelected)
                else -> Unit
            }

            // Selected rows use a dark label on the full colour fill, and unselected rows use a
            // white label.
            if (mSelected) {
                interestLabel.setTextColor(mContext.getColor(R.color.colorPrimaryDark1d))
            } else {
                interestLabel.setTextColor(Color.WHITE)
            }

            // The view's selected state is set to match, so state-dependent resources follow the
            // same selection.
            itemView.isSelected = mSelected

        }
    }
}
