/*
 * Binds a list of Event objects to rows inflated from cell_upcoming_event in a RecyclerView. For
 * each row, onBindViewHolder first removes overlay text views left over from a recycled row. It
 * then loads the cover photo with Picasso according to the cover's background and photo type, and
 * sends row taps to the UpcomingEventsAdapterInterface set through useInterface. Private helpers
 * fill in the host, date, time and location, and the event name is set directly. useInterface must
 * be called before any row is tapped, because the click handler reads a lateinit property.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.CoverBackgroundType
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.PhotoType
import app.lorronex.bethere.utils.getDateText
import app.lorronex.bethere.utils.getTimeFormatted
import app.lorronex.bethere.utils.isValidUrl

import com.squareup.picasso.Picasso

class UpcomingEventsAdapter(
    private var mContext: Context,
    private var upcomingEvents: ArrayList<Event>
) : RecyclerView.Adapter<UpcomingEventsAdapter.ViewHolder>() {

    private val upcomingEventsAdapterTag = "UpcomingEventsAdapterTag"

    private var widthCover = 0.0
    private var heightCover = 0.0

    lateinit var upcomingEventsAdapterInterface : UpcomingEventsAdapterInterface

    fun useInterface(adapterInterface: UpcomingEventsAdapterInterface) {
        upcomingEventsAdapterInterface = adapterInterface
    }

    /**
     * Finds each child view once when the holder is created, so every later bind reuses these
     * references.
     */
    class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        var eventImageView : ImageView = itemView.findViewById(R.id.eventCover_imageView_UpcomingEventCell)
        var eventImageViewRelativeLayout : RelativeLayout = itemView.findViewById(R.id.eventCover_relativeLayout_UpcomingEventCell)
        var hostUsernameTextView : TextView = itemView.findViewById(R.id.hostUsername_textView_UpcomingEventCell)
        var hostProfilePhoto : ImageView = itemView.findViewById(R.id.hostProfilePhoto_imageView_UpcomingEventCell)
        var eventNameTextView : TextView = itemView.findViewById(R.id.eventName_textView_UpcomingEventCell)
        var dateTextView : TextView = itemView.findViewById(R.id.date_textView_UpcomingEventCell)
        var timeTextView : TextView = itemView.findViewById(R.id.time_textView_UpcomingEventCell)
        var locationTextView : TextView = itemView.findViewById(R.id.location_textView_UpcomingEventCell)

        var eventNameCoverTextView : TextView? = null
        var startDateTimeCoverTextView : TextView? = null
        var locationCoverTextView : TextView? = null

        /**
         * Removes up to three tagged overlay views from the cover layout. A tag that is not found
         * is skipped, so calling this on a fresh holder changes nothing.
         */
        fun clearTextViews() {
            val formerEventNameTextView = eventImageViewRelativeLayout.findViewWithTag<View>("eventNameCover_textView_UpcomingEventsAdapter")
            if (formerEventNameTextView != null) {
                eventImageViewRelativeLayout.removeView(formerEventNameTextView)
            }
            val formerStartDateTimeTextView = eventImageViewRelativeLayout.findViewWithTag<View>("startDateTimeCover_textView_UpcomingEventsAdapter")
            if (formerStartDateTimeTextView != null) {
                eventImageViewRelativeLayout.removeView(formerStartDateTimeTextView)
            }
            val formerLocationTextView = eventImageViewRelativeLayout.findViewWithTag<View>("locationCover_textView_UpcomingEventsAdapter")
            if (formerLocationTextView != null) {
                eventImageViewRelativeLayout.removeView(formerLocationTextView)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent with attachToRoot false applies the XML layout params, while
        // RecyclerView attaches the row itself.
        val view : View = LayoutInflater.from(mContext).inflate(R.layout.cell_upcoming_event, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return upcomingEvents.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holders are recycled, so overlays added for an earlier event must go before this one is
        // bound.
        holder.clearTextViews()

        val event = upcomingEvents[position]

        // This rounded gray drawable is tinted to rgb(69, 69, 69) and sits behind the photo while
        // Picasso's placeholder shows.
        val roundedDrawable = mContext.getDrawable(R.drawable.rounded_gray)
        if (event.cover.getCoverBackgroundType() == CoverBackgroundType.Photo) {
            Log.d(upcomingEventsAdapterTag, "event.getCover().getPhotoType() is ${event.cover.getPhotoType()}")
            // Unsplash covers prefer the cropped URL and fall back to the full photo URL only when
            // the cropped one is null.
            if (event.cover.getPhotoType() == PhotoType.Unsplash) {
                val croppedUnsplashPhotoURL = event.cover.croppedUnsplashPhotoURL
                if (croppedUnsplashPhotoURL != null) {
                    roundedDrawable?.setTint(Color.rgb(69, 69, 69))
                    holder.eventImageView.background = roundedDrawable
                    Picasso.get().load(croppedUnsplashPhotoURL).placeholder(R.drawable.rounded_gray).into(holder.eventImageView)
                } else {
                    val unsplashPhotoURL = event.cover.getUnsplashPhotoURL()
                    if (unsplashPhotoURL != null) {
                        roundedDrawable?.setTint(Color.rgb(69, 69, 69))
                        holder.eventImageView.background = roundedDrawable
                        Picasso.get().load(unsplashPhotoURL).placeholder(R.drawable.rounded_gray).into(holder.eventImageView)
                    }
                }
            } else if (event.cover.getPhotoType() == PhotoType.Gallery) {
                val galleryPhotoURI = event.cover.getGalleryPhotoURL()
                roundedDrawable?.setTint(Color.rgb(69, 69, 69))
                holder.eventImageView.background = roundedDrawable
                Picasso.get().load(galleryPhotoURI).placeholder(R.drawable.rounded_gray).into(holder.eventImageView)
            }
            // clipToOutline trims the image to the rounded background's outline, and CENTER_CROP
            // fills the cell without distortion.
            holder.eventImageView.clipToOutline = true
            holder.eventImageView.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
        } else {
            // A non-photo cover cancels any pending Picasso load into this view and clears the
            // image. Without this, a recycled row could show the previous event's photo.
            Picasso.get().cancelRequest(holder.eventImageView)
            holder.eventImageView.setImageDrawable(null)
        }

        // The listener captures this bind's event, and the next bind of the holder replaces it.
        holder.itemView.setOnClickListener {
            upcomingEventsAdapterInterface.handleOpenFullEvent(event)
        }

        setupHost(event, holder)
        setupStartDateTime(event, holder)
        holder.eventNameTextView.text = event.eventName
        setupLocation(event, holder)
    }

    private fun setupHost(event: Event, holder: ViewHolder) {
        val coHostsList = event.coHosts

        for (user in coHostsList) {}

        // Only the first co-host is shown as the host.
        if (coHostsList.isNotEmpty()) {
            val primaryUser = coHostsList.first()
            holder.hostProfilePhoto.clipToOutline = true
            holder.hostUsernameTextView.text = primaryUser.username

            val profileImageUrl = primaryUser.profileImageURL
            // An invalid URL cancels any in-flight load first. Otherwise an image still loading
            // for an earlier event could land after the placeholder is set.
            if (isValidUrl(profileImageUrl)) {
                Picasso.get().load(profileImageUrl).placeholder(R.drawable.rounded_placeholder_gray).into(holder.hostProfilePhoto)
            } else {
                Picasso.get().cancelRequest(holder.hostProfilePhoto)
                holder.hostProfilePhoto.setImageResource(R.drawable.rounded_placeholder_gray)
            }
        }
    }

    private fun setupStartDateTime(event: Event, holder: ViewHolder) {
        val startDateTime = event.startDate

        // Both texts come from the same startDate value.
        val formattedDate = getDateText(startDateTime)
        val formattedTime = getTimeFormatted(startDateTime)

        holder.dateTextView.text = formattedDate
        holder.timeTextView.text = formattedTime
    }

    // Shows the first part of the street address, or the second one if the first is blank.
    private fun setupLocation(event : Event, holder : ViewHolder) {
        Log.d("upcomingeventsadapter", "setupLocation")
        // For "12 Main St, Springfield" the split gives ["12 Main St", " Springfield"], and only
        // the first part is displayed.
        val locationStringsArray = event.streetAddress?.split(",")

        // A null or empty address clears the text, so a recycled row keeps no old location.
        if (event.streetAddress.isNullOrEmpty()) {
            Log.d("UpcomingEventsAdapter", "setupLocation...")
            holder.locationTextView.text = ""
        } else {
            val separatedLocationArray = locationStringsArray!!.toTypedArray()

            if (separatedLocationArray.isNotEmpty()) {
                if (separatedLocationArray[0].isNotEmpty() && !separatedLocationArray[0].isBlank()) {
                    holder.locationTextView.text = separatedLocationArray[0]
                } else {
                    // For " , Springfield" the first part is blank, so " Springfield" is shown
                    // with its leading space. With no second part, the text is empty.
                    holder.locationTextView.text = separatedLocationArray.getOrNull(1) ?: ""
                }
            }
        }
    }
}
