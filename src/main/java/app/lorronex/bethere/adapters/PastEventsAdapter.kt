/*
 * Shows past events in a list of cells, each with the event name, its first co-host's name and
 * photo, the start date and a square cover image. onCreateViewHolder inflates the cell layout, and
 * ViewHolder caches its child views. onBindViewHolder clears leftover tagged overlays, fills in
 * the text, sizes the cover and the cell from the screen width, starts the Picasso image loads and
 * sets the click handler. A tap goes to the object passed to useInterface, which must be set
 * before any cell is tapped.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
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
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.getDateText
import app.lorronex.bethere.utils.isValidUrl
import com.squareup.picasso.Picasso
import kotlin.collections.first
import kotlin.math.roundToInt

class PastEventsAdapter(
    private var mContext: Context,
    private var pastEvents: ArrayList<Event>
) : RecyclerView.Adapter<PastEventsAdapter.ViewHolder>() {

    private val logTag = "PastEventsAdapter"
    /**
     * Both values are recomputed from the screen width on every bind and read only inside
     * onBindViewHolder. heightCover always equals widthCover, so the cover is square.
     */
    private var widthCover = 0.0
    private var heightCover = 0.0

    /**
     * This is lateinit, so reading it before useInterface has run throws
     * UninitializedPropertyAccessException, which happens in the click listener when a cell is
     * tapped.
     */
    lateinit var pastEventsAdapterInterface: PastEventsAdapterInterface

    fun useInterface(adapterInterface: PastEventsAdapterInterface) {
        this.pastEventsAdapterInterface = adapterInterface
    }

    /**
     * Looks up the cell's child views once when the holder is created, so each bind reuses them.
     * The inflated layout is expected to contain every id read in the constructor.
     */
    class ViewHolder: RecyclerView.ViewHolder {

        var eventImageView: ImageView

        var eventImageViewRelativeLayout: RelativeLayout

        var eventNameTextView: TextView
        var eventNameCoverTextView: TextView? = null
        var hostTextView: TextView
        var startDateTextView: TextView

        var hostProfilePhoto: ImageView

        var startDateTimeCoverTextView: TextView? = null
        var locationCoverTextView: TextView? = null

        constructor(itemView: View) : super(itemView) {

            this.eventImageView = itemView.findViewById<ImageView>(R.id.eventCover_imageView_PastEventCell)

            this.eventImageViewRelativeLayout = itemView.findViewById<RelativeLayout>(R.id.eventCover_relativeLayout_PastEventCell)

            this.eventNameTextView = itemView.findViewById<TextView>(R.id.eventName_textView_PastEventCell)
            this.hostTextView = itemView.findViewById<TextView>(R.id.host_textView_PastEventCell)
            this.startDateTextView = itemView.findViewById<TextView>(R.id.startDate_textView_PastEventCell)

            this.hostProfilePhoto = itemView.findViewById<ImageView>(R.id.hostProfilePhoto_imageView_PastEventCell)
        }

        /**
         * Removes any child of the cover layout that carries one of the three overlay tags, so a
         * recycled cell drops text added for an earlier event. A tag that is not found is skipped,
         * so on a fresh cell this does nothing.
         */
        fun clearTextViews() {

            val prevNameCoverTextView: View? =
                eventImageViewRelativeLayout.findViewWithTag("eventNameCover_textView_PastEventsAdapter")

            if (prevNameCoverTextView != null) {

                eventImageViewRelativeLayout.removeView(prevNameCoverTextView)
            }

            val prevStartDateTimeCoverTextView: View? =
                eventImageViewRelativeLayout.findViewWithTag("startDateTimeCover_textView_PastEventsAdapter")

            if (prevStartDateTimeCoverTextView != null) {

                eventImageViewRelativeLayout.removeView(prevStartDateTimeCoverTextView)
            }

            val prevLocationCoverTextView: View? =
                eventImageViewRelativeLayout.findViewWithTag("locationCover_textView_PastEventsAdapter")

            if (prevLocationCoverTextView != null) {

                eventImageViewRelativeLayout.removeView(prevLocationCoverTextView)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val inflater = LayoutInflater.from(mContext)
        val contactView = inflater.inflate(R.layout.cell_past_event, parent, false)

        return ViewHolder(contactView)
    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        position: Int
    ) {

        val thisEvent = pastEvents[position]

        // Runs first so that overlays from the event this holder last showed are gone before the
        // new values are set.
        holder.clearTextViews()

        holder.eventNameTextView.text = thisEvent.eventName

        // Only the first co-host is shown. An empty list leaves the host text as it is and shows
        // the default photo.
        Picasso.get().cancelRequest(holder.hostProfilePhoto)
        // The photo is reset to the default icon on every bind, after any pending load is
        // cancelled. A recycled cell whose new event has no valid host URL therefore cannot keep,
        // or later receive, the previous event's photo.
        holder.hostProfilePhoto.setImageResource(R.drawable.ic_userprofile)

        if (thisEvent.coHosts.isNotEmpty()) {

            holder.hostTextView.text = thisEvent.coHosts.first().username

            val hostProfileURL = thisEvent.coHosts.first().profileImageURL

            if (isValidUrl(hostProfileURL)) {

                Picasso
                    .get()
                    .load(hostProfileURL)
                    .placeholder(R.drawable.ic_userprofile)
                    .into(holder.hostProfilePhoto)

                holder.hostProfilePhoto.clipToOutline = true
            }
        }

        holder.startDateTextView.text = getDateText(thisEvent.startDate)

        // Both sizes come from the full screen width in pixels. For example, with a width of 1080
        // and dpToPixels returning 144 for 48 and 72 for 24, the cover becomes (1080 - 144) / 2 =
        // 468 px square and the cell (1080 - 72) / 2 = 504 px wide.
        val deviceWidth = mContext.resources.displayMetrics.widthPixels.toDouble()

        widthCover = deviceWidth - dpToPixels(48f)
        widthCover /= 2

        heightCover = widthCover

        var eventImageViewLayoutParams = holder.eventImageView.layoutParams

        eventImageViewLayoutParams.width = widthCover.roundToInt()
        eventImageViewLayoutParams.height = heightCover.roundToInt()

        holder.eventImageView.layoutParams = eventImageViewLayoutParams

        var cellWidth = deviceWidth - dpToPixels(24f)
        cellWidth /= 2

        var layoutParams = holder.itemView.layoutParams
        layoutParams.width = cellWidth.roundToInt()
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

        holder.itemView.layoutParams = layoutParams

        // getDrawable can return null. In that case the tint calls are skipped and the image
        // view's background is set to null.
        var backgroundDrawable: Drawable? = mContext.getDrawable(R.drawable.rounded_gray)

        if (thisEvent.cover.getCoverBackgroundType() == CoverBackgroundType.Photo) {

            Log.d(logTag, "event.getCover().getPhotoType() is ${thisEvent.cover.getPhotoType()}")

            if (thisEvent.cover.getPhotoType() == PhotoType.Unsplash) {

                val croppedUnsplashPhotoURL = thisEvent.cover.croppedUnsplashPhotoURL

                // The cropped Unsplash URL is preferred, and getUnsplashPhotoURL is used when it
                // is null. When both are null, no load starts and the background is left
                // unchanged.
                if (croppedUnsplashPhotoURL != null) {

                    backgroundDrawable?.setTint(Color.rgb(69, 69, 69))
                    holder.eventImageView.background = backgroundDrawable

                    Picasso
                        .get()
                        .load(croppedUnsplashPhotoURL)
                        .placeholder(R.drawable.rounded_gray)
                        .into(holder.eventImageView)

                } else if (thisEvent.cover.croppedUnsplashPhotoURL != null) {

                    backgroundDrawable?.setTint(Color.rgb(69, 69, 69))
                    holder.eventImageView.background = backgroundDrawable

                    Picasso
                        .get()
                        .load(thisEvent.cover.croppedUnsplashPhotoURL)
                        .placeholder(R.drawable.rounded_gray)
                        .into(holder.eventImageView)

                } else if (thisEvent.cover.getUnsplashPhotoURL() != null) {

                    backgroundDrawable?.setTint(Color.rgb(69, 69, 69))
                    holder.eventImageView.background = backgroundDrawable

                    Picasso
                        .get()
                        .load(thisEvent.cover.getUnsplashPhotoURL())
                        .placeholder(R.drawable.rounded_gray)
                        .into(holder.eventImageView)
                }

            } else if (thisEvent.cover.getPhotoType() == PhotoType.Gallery) {

                // Gallery covers always get the tinted background and start a load with whatever
                // getGalleryPhotoURL returns.
                val url = thisEvent.cover.getGalleryPhotoURL()

                backgroundDrawable?.setTint(Color.rgb(69, 69, 69))
                holder.eventImageView.background = backgroundDrawable

                Picasso
                    .get()
                    .load(url)
                    .placeholder(R.drawable.rounded_gray)
                    .into(holder.eventImageView)
            }

            // This runs after either photo branch, so clipping and center-crop are applied even
            // when the Unsplash case started no load.
            holder.eventImageView.clipToOutline = true
            holder.eventImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        } else {
            // Cancelling before clearing stops a load still running from an earlier bind from
            // filling this non-photo cover later.
            Picasso.get().cancelRequest(holder.eventImageView)
            holder.eventImageView.setImageDrawable(null)
        }

        // The listener captures thisEvent and is replaced on each bind, so a tap reports the event
        // the cell currently shows.
        holder.itemView.setOnClickListener {

            pastEventsAdapterInterface.handleOpenFullEvent(thisEvent)
        }
    }

    override fun getItemCount(): Int {

        // The count is read from the list's current size, so changes to pastEvents need a notify
        // call from the caller before they are displayed.
        return pastEvents.count()
    }
}
