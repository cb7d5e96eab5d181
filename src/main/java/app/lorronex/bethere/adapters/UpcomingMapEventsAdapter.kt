/*
 * Feeds a RecyclerView with upcoming events grouped under headings. updateEvents copies the given
 * events, and createItemsList turns them into a flat list of section headers and event items.
 * getItemViewType maps each entry to a header or event-cell layout, which onCreateViewHolder
 * inflates. onBindViewHolder fills headers with titles and fills event cells through
 * bindEventData, which resets recycled state, loads the cover photo with Picasso and hands host,
 * date and location to helper methods. Tapping a cell passes its event to the registered
 * UpcomingMapEventsAdapterInterface, so useInterface must be called before any cell is clicked.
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
import app.lorronex.bethere.utils.isValidUrl

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The constructor list is not converted into items, so the list shows nothing until updateEvents
 * has been called at least once.
 */
class UpcomingMapEventsAdapter(private var mContext: Context, private var upcomingEvents: ArrayList<Event>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val upcomingMapEventsAdapterTag = "UpcomingMapEventsAdapterTag"
    private var widthCover = 0.0
    private var heightCover = 0.0
    /**
     * This is the flat list that is actually rendered. Positions from the RecyclerView index into
     * it, so getItemCount, getItemViewType and onBindViewHolder must all read this same list.
     */
    private var items: List<UpcomingMapEventItem> = emptyList()
    /**
     * This is set through useInterface; if a cell is tapped before then, reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var upcomingMapEventsAdapterInterface: UpcomingMapEventsAdapterInterface


    /**
     * The caller's list is copied first, so later additions to or removals from it do not change
     * the adapter's data. Replacing the list, rebuilding items and calling notifyDataSetChanged
     * happen together inside one synchronized block.
     */
    fun updateEvents(events: ArrayList<Event>) {
        System.out.println("updateEvents... from adapter")
        val newEvents = ArrayList(events)
        synchronized(this) {
            upcomingEvents = newEvents
            items = createItemsList(upcomingEvents)
            println("this.upcomingEvents are $upcomingEvents, this.items are $items")
            notifyDataSetChanged()
        }
    }


    fun useInterface(adapterInterface: UpcomingMapEventsAdapterInterface) {
        upcomingMapEventsAdapterInterface = adapterInterface
    }

    companion object {
        /**
         * These view-type codes are returned by getItemViewType and matched in onCreateViewHolder;
         * any other value makes onCreateViewHolder throw.
         */
        private const val TYPE_SECTION = 0
        private const val TYPE_EVENT = 1
    }

    class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sectionTitleTextView: TextView = itemView.findViewById(R.id.header_section_title)
    }

    class CellViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var eventNameCoverTextView: TextView? = null
        var startDateTimeCoverTextView: TextView? = null
        var locationCoverTextView: TextView? = null
        lateinit var eventImageView: ImageView
        lateinit var eventImageViewRelativeLayout: RelativeLayout
        lateinit var hostUsernameTextView: TextView
        lateinit var hostProfilePhoto: ImageView
        lateinit var eventNameTextView: TextView
        lateinit var locationTextView: TextView
        init {
            eventImageView = itemView.findViewById(R.id.eventCover_imageView_UpcomingEventCell)
            eventImageViewRelativeLayout = itemView.findViewById(R.id.eventCover_relativeLayout_UpcomingEventCell)
            hostUsernameTextView = itemView.findViewById(R.id.hostUsername_textView_UpcomingEventCell)
            hostProfilePhoto = itemView.findViewById(R.id.hostProfilePhoto_imageView_UpcomingEventCell)
            eventNameTextView = itemView.findViewById(R.id.eventName_textView_UpcomingEventCell)
            locationTextView = itemView.findViewById(R.id.location_textView_UpcomingEventCell)
        }
        /**
         * Removes any child views of the cover layout that carry these tags, so a recycled cell
         * starts without them.
         */
        fun clearTextViews() {
            val prevButton = eventImageViewRelativeLayout.findViewWithTag<View>("eventNameCover_textView_UpcomingMapEventsAdapter")
            if (prevButton != null) {
                eventImageViewRelativeLayout.removeView(prevButton)
            }
            val prevButton2 = eventImageViewRelativeLayout.findViewWithTag<View>("startDateTimeCover_textView_UpcomingMapEventsAdapter")
            if (prevButton2 != null) {
                eventImageViewRelativeLayout.removeView(prevButton2)
            }
            val prevButton3 = eventImageViewRelativeLayout.findViewWithTag<View>("locationCover_textView_UpcomingMapEventsAdapter")
            if (prevButton3 != null) {
                eventImageViewRelativeLayout.removeView(prevButton3)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_SECTION -> {
                val view = LayoutInflater.from(mContext).inflate(R.layout.header, parent, false)
                SectionViewHolder(view)
            }
            TYPE_EVENT -> {
                val view = LayoutInflater.from(mContext).inflate(R.layout.cell_upcoming_event, parent, false)
                CellViewHolder(view)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (item) {
            is UpcomingMapEventItem.Section -> {
                // The cast relies on getItemViewType reporting TYPE_SECTION for the same position,
                // so this holder was built as a SectionViewHolder.
                val sectionHolder = holder as SectionViewHolder
                sectionHolder.sectionTitleTextView.text = item.title
            }
            is UpcomingMapEventItem.EventItem -> {
                val eventHolder = holder as CellViewHolder
                bindEventData(eventHolder, item.event)
            }
        }
    }

    private fun bindEventData(eventHolder: CellViewHolder, event: Event) {
        // A recycled holder may still show an earlier event. Its tagged overlays are removed, any
        // pending Picasso load into the cover is cancelled so it cannot land on this event, and
        // the image is cleared before the new cover is chosen.
        eventHolder.clearTextViews()
        Picasso.get().cancelRequest(eventHolder.eventImageView)
        eventHolder.eventImageView.setImageDrawable(null)
        val drawable = mContext.getDrawable(R.drawable.rounded_gray)
        // Cover image for Unsplash and Gallery photo covers
        if (event.cover.getCoverBackgroundType() == CoverBackgroundType.Photo) {
            Log.d(upcomingMapEventsAdapterTag, "event.getCover().getPhotoType() is ${event.cover.getPhotoType()}")
            // 1. Set image
            if (event.cover.getPhotoType() == PhotoType.Unsplash) {
                if (event.cover.croppedUnsplashPhotoURL != null) {
                    drawable?.setTint(Color.rgb(69, 69, 69))
                    eventHolder.eventImageView.background = drawable
                    Picasso.get()
                        .load(event.cover.croppedUnsplashPhotoURL)
                        .placeholder(R.drawable.rounded_gray)
                        .into(eventHolder.eventImageView)
                } else if (event.cover.getUnsplashPhotoURL() != null) {
                    drawable?.setTint(Color.rgb(69, 69, 69))
                    eventHolder.eventImageView.background = drawable
                    Picasso.get()
                        .load(event.cover.getUnsplashPhotoURL())
                        .placeholder(R.drawable.rounded_gray)
                        .into(eventHolder.eventImageView)
                }
            } else if (event.cover.getPhotoType() == PhotoType.Gallery) {
                drawable?.setTint(Color.rgb(69, 69, 69))
                eventHolder.eventImageView.background = drawable
                Picasso.get()
                    .load(event.cover.getGalleryPhotoURL())
                    .placeholder(R.drawable.rounded_gray)
                    .into(eventHolder.eventImageView)
            }
            // clipToOutline trims the image to the view's outline, which by default comes from the
            // rounded background drawable, and CENTER_CROP fills that area.
            eventHolder.eventImageView.clipToOutline = true
            eventHolder.eventImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }

        // v----ONCLICKLISTENER FOR CELL----v
        eventHolder.itemView.setOnClickListener {
            upcomingMapEventsAdapterInterface.handleOpenFullEvent(event)
        }

        // 2. Display host username and photo
        setupHost(event, eventHolder)

        // 3. Compute start date and time parts
        setupStartDateTime(event, eventHolder)

        // 4. Set event name (eventNameTextView)
        eventHolder.eventNameTextView.text = event.eventName

        // 5. Set location (locationTextView)
        setupLocation(event, eventHolder)
    }

    /**
     * Only the first co-host is shown; with an empty coHosts list, the username and photo views
     * are not touched.
     */
    private fun setupHost(event: Event, holder: CellViewHolder) {
        if (event.coHosts.isNotEmpty()) {
            val hostUser = event.coHosts[0]
            holder.hostProfilePhoto.clipToOutline = true
            holder.hostUsernameTextView.text = hostUser.username
            // An invalid URL skips the load and shows the placeholder.
            if (isValidUrl(hostUser.profileImageURL)) {
                Picasso.get()
                    .load(hostUser.profileImageURL)
                    .placeholder(R.drawable.rounded_placeholder_gray)
                    .into(holder.hostProfilePhoto)
            } else {
                // Cancelling first stops an earlier load for a recycled cell from replacing the
                // placeholder.
                Picasso.get().cancelRequest(holder.hostProfilePhoto)
                holder.hostProfilePhoto.setImageResource(R.drawable.rounded_placeholder_gray)
            }
        }
    }

    /**
     * Calendar.HOUR is the 12-hour field, so a start at 13:05 gives hour "1" and minute "5" (not
     * zero-padded), with the am/pm marker taken from the "a" pattern.
     */
    private fun setupStartDateTime(event: Event, holder: CellViewHolder) {
        val date = event.startDate
        val calendar = Calendar.getInstance()
        calendar.time = date
        val day = calendar.get(Calendar.DAY_OF_MONTH).toString()
        val year = calendar.get(Calendar.YEAR).toString()
        val hour = calendar.get(Calendar.HOUR).toString()
        val minute = calendar.get(Calendar.MINUTE).toString()
        val monthLetters = SimpleDateFormat("MMM", Locale.getDefault()).format(date)
        val amPM = SimpleDateFormat("a", Locale.getDefault()).format(date)
    }

    private fun setupLocation(event: Event, holder: CellViewHolder) {
        Log.d("upcomingeventsadapter", "setupLocation")
        // With a null or empty address, locationTextView is cleared.
        if (event.streetAddress.isNullOrEmpty()) {
            Log.d("UpcomingMapEventsAdapter", "setupLocation...")
            holder.locationTextView.text = ""
            return
        }

        val address = event.streetAddress!!.split(",")
        if (address.isNotEmpty()) {
            // For "Central Park, New York" this shows "Central Park". For " , 5 Main St" the blank
            // first part is skipped and " 5 Main St" is shown with its leading space. A blank
            // address with no comma leaves the previous text in place.
            if (address[0].length > 0 && !address[0].isBlank()) {
                holder.locationTextView.text = address[0]
            } else if (address.size > 1) {
                holder.locationTextView.text = address[1]
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is UpcomingMapEventItem.Section -> TYPE_SECTION
        is UpcomingMapEventItem.EventItem -> TYPE_EVENT
    }

    /**
     * Builds one header followed by its events for each non-empty group, with the week group
     * placed before the month group.
     */
    private fun createItemsList(events: ArrayList<Event>): List<UpcomingMapEventItem> {
        val resultList = mutableListOf<UpcomingMapEventItem>()
        val calendar = Calendar.getInstance()

        val today = calendar.time
        // The calendar is advanced cumulatively, so oneMonthFromToday ends up 37 days after now,
        // not 30.
        calendar.add(Calendar.DAY_OF_YEAR, 7)
        val oneWeekFromToday = calendar.time
        calendar.add(Calendar.DAY_OF_YEAR, 30)
        val oneMonthFromToday = calendar.time

        // Grouping uses the end date with strict comparisons. An event ending within the next 7
        // days goes under this week, and one ending after that and up to 37 days goes under this
        // month. Events that have already ended, end later than 37 days, or end exactly on a
        // boundary instant appear in neither group.
        val thisWeekEvents = events.filter { it.endDate.after(today) && it.endDate.before(oneWeekFromToday) }
        if (thisWeekEvents.isNotEmpty()) {
            resultList.add(UpcomingMapEventItem.Section(mContext.getString(R.string.mapThisWeek)))
            thisWeekEvents.forEach { resultList.add(UpcomingMapEventItem.EventItem(it)) }
        }

        val thisMonthEvents = events.filter { it.endDate.after(oneWeekFromToday) && it.endDate.before(oneMonthFromToday) }
        if (thisMonthEvents.isNotEmpty()) {
            resultList.add(UpcomingMapEventItem.Section(mContext.getString(R.string.mapThisMonth)))
            thisMonthEvents.forEach { resultList.add(UpcomingMapEventItem.EventItem(it)) }
        }

        return resultList
    }

}
