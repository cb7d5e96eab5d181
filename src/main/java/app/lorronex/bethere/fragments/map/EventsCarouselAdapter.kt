/*
 * Feeds a horizontal carousel of event cards. Each inflated card is sized from the screen width,
 * then bound from mEvents by position with the event name, the first co-host's avatar and
 * username, one piece of the street address, and an activity tag whose background colour comes
 * from the tag's category. Taps are forwarded to the listener stored by useInterface, which must
 * be set before any card is clicked. Holders are recycled, so every bind resets the avatar,
 * address and tag before filling them again.
 */
package app.lorronex.bethere.fragments.map

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.activities.createevent.createDrawableWithBorder
import app.lorronex.bethere.activities.onboarding.Category
import app.lorronex.bethere.activities.onboarding.Interest
import app.lorronex.bethere.activities.onboarding.category
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl

import com.squareup.picasso.Picasso

class EventsCarouselAdapter(
    private var mContext: Context,
    private var screenWidth: Int,
    private var screenHeight: Int,
    private var mEvents: ArrayList<Event>,
    private var currentUser: User
) :
    RecyclerView.Adapter<EventsCarouselAdapter.ViewHolder>() {

    /**
     * Reading this before useInterface has assigned it throws
     * UninitializedPropertyAccessException, which happens on the first card tap.
     */
    lateinit var eventsCarouselAdapterInterface: EventsCarouselAdapterInterface
    fun useInterface(carouselAdapterInterface: EventsCarouselAdapterInterface) {
        this.eventsCarouselAdapterInterface = carouselAdapterInterface
    }

// Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_event_minicarousel, parent, false)

        // Calculate the desired width as 70% of the screen width in pixels (adjust this percentage as needed)
        val desiredWidthInPixels = (screenWidth * 0.7).toFloat().toInt()

        val horizontalPaddingInPixels = 16f // Adjust this value as needed
        val margin = 8f // Adjust this value as needed
        val horizontalSpaceInPixels = dpToPixels(horizontalPaddingInPixels)
        // Worked example: screenWidth 1080 gives 756 px. If dpToPixels(16f) returns 48, the card
        // is 708 px wide, and its height follows the content.
        val layoutParams = ViewGroup.MarginLayoutParams(
            desiredWidthInPixels - horizontalSpaceInPixels,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // There are 8dp on each side, so neighbouring cards sit 16dp apart.
        layoutParams.rightMargin = dpToPixels(margin)
        layoutParams.leftMargin = dpToPixels(margin)
        view.layoutParams = layoutParams

        return ViewHolder(view)
    }



    override fun getItemCount() = mEvents.size


    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get element from your dataset at this position and replace the
        // contents of the view with that element
        val d: Event = mEvents[position]
        holder.eventNameTextView.text = d.eventName

        // Update hostView with event creator data
        val eventHosts = d.coHosts
        val host: User
        // A recycled holder may still have a Picasso load pending for an earlier event. Cancelling
        // it and restoring the default icon stops a stale avatar from landing on this card. With
        // no valid URL, the default icon stays.
        Picasso.get().cancelRequest(holder.hostProfileImageView)
        holder.hostProfileImageView.setImageResource(R.drawable.ic_userprofile)
        // Only the first co-host is shown; with no co-hosts the host name is not touched.
        if (eventHosts.isNotEmpty()){
            host = eventHosts.first()
            var imageURL = host.profileImageURL
            val radiusInDp = 20.0f
            // The 20dp value is used as both width and height of the resized bitmap, so the avatar
            // is square before it is clipped.
            val radiusInIntPixels = dpToPixels(radiusInDp)

            if (isValidUrl(imageURL)) {
                Picasso.get()
                    .load(imageURL)
                    .resize(radiusInIntPixels, radiusInIntPixels)
                    .centerCrop()
                    .placeholder(R.drawable.rounded_gray)
                    .into(holder.hostProfileImageView)
                holder.hostProfileImageView.clipToOutline = true

            }

            // These run whether or not a URL was loaded, so the default icon is also clipped to
            // the view's outline and centre-cropped.
            holder.hostProfileImageView.clipToOutline = true
            holder.hostProfileImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            holder.hostUsernameTextView.text = host.username
        }

        // The address is cleared first so a recycled card never keeps the previous event's
        // address.
        holder.addressTextView.text = ""
        // Example: "12 Main St, Springfield" shows "12 Main St". For " , Springfield" the first
        // piece is blank, so " Springfield" is shown with its leading space kept.
        var components = d.streetAddress?.split(",")
        if (components != null && components.isNotEmpty()){
            var streetNumber = components[0]
            if (streetNumber.isNotEmpty() && !streetNumber.isBlank()){
                holder.addressTextView.text = streetNumber
            } else if (components.size > 1) {
                var streetName = components[1]
                holder.addressTextView.text = streetName

            }

        }

        // The listener is set again on every bind so it captures this position's event, not the
        // one the holder showed before.
        holder.itemView.setOnClickListener {

            eventsCarouselAdapterInterface.openFullEvent(d)

        }

        // An event without a tag gets the fallback string and the colorPrimary2d background
        // instead of a category colour.
        val activityTag = d.activityTag
        if (activityTag != null){
            updateActivityTagAppearance(activityTag, holder, mContext)
        } else {
            holder.activityTagTextView.text = mContext.getString(R.string.event_no_activity_tag_selected)
            setActivityTagAppearance(R.color.colorPrimary2d, holder, mContext)
        }
    }

    /**
     * The fill and border use the same colour, with a 1dp border and 15dp corners, so the border
     * blends into the fill.
     */
    fun setActivityTagAppearance(colorResId: Int, holder: ViewHolder, context: Context) {
        val color = ContextCompat.getColor(context, colorResId)

        holder.activityTagTextView.background = createDrawableWithBorder(
            context = context,
            backgroundColor = color,
            borderColor = color,
            borderWidthDp = 1,
            cornerRadiusDp = 15
        ) as Drawable?
    }

    /**
     * The background colour is chosen from the tag's category. The label text is always taken from
     * the tag's own string resource, whatever the category.
     */
    private fun updateActivityTagAppearance(activityTag: Interest, holder: ViewHolder, mContext: Context) {

        val category = activityTag.category
        when (category) {
            Category.CULTURE_AND_ARTS -> {
                setActivityTagAppearance(R.color.categoryYellow, holder, mContext)
            }
            Category.MUSIC_NIGHTLIFE -> {
                setActivityTagAppearance(R.color.categoryPink, holder, mContext)
            }
            Category.OUTDOOR_AND_RECREATION -> {
                setActivityTagAppearance(R.color.categoryGreen, holder, mContext)
            }
            Category.SPORTS_AND_FITNESS -> {
                setActivityTagAppearance(R.color.categoryBlue, holder, mContext)
            }
            Category.CRAFTS -> {
                setActivityTagAppearance(R.color.categoryOrange, holder, mContext)
            }
            Category.SOCIAL_AND_FOOD -> {
                setActivityTagAppearance(R.color.categoryLavender, holder, mContext)
            }
            Category.CAREER_AND_EDUCATION -> {
                setActivityTagAppearance(R.color.categoryTurquoise, holder, mContext)
            }
            Category.VOLUNTEERING -> {
                setActivityTagAppearance(R.color.categoryCoral, holder, mContext)
            }
            else -> {

            }
        }
        // Trailing spaces for padding on the right
        holder.activityTagTextView.text = "${mContext.getString(activityTag.resId)}  "
    }


    // Provide a reference to the type of views that you are using (custom ViewHolder)
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once when the holder is created and then reused for every later
         * bind.
         */
        val eventImageView = itemView.findViewById<ImageView>(R.id.eventCover_imageView_EventCellMiniCarousel)
        val eventNameTextView = itemView.findViewById<TextView>(R.id.eventName_EventCellMiniCarousel)
        val hostProfileImageView =
            itemView.findViewById<ImageView>(R.id.hostProfilePhoto_imageView_EventCellMiniCarousel)
        val hostUsernameTextView =
            itemView.findViewById<TextView>(R.id.hostUsername_textView_EventCellMiniCarousel)
        val addressTextView =
            itemView.findViewById<TextView>(R.id.address_textView_EventCellMiniCarousel)
        val activityTagTextView = itemView.findViewById<TextView>(R.id.activityTag_textView_EventCellMiniCarousel)

    }


}
