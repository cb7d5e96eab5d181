/*
 * Shows events as portrait cover cards sized from the RecyclerView height, with the event name,
 * start date text and location drawn as TextViews placed over the cover image. onCreateViewHolder
 * sizes each card at a 9:16 width-to-height ratio and stores the dimensions in widthCover and
 * heightCover, which the add*SubView methods multiply by the Cover ratios to place and size their
 * overlays. onBindViewHolder loads the cover photo with Picasso and attaches a click handler that
 * forwards the event to the EventsAdapterInterface set through useInterface. setUpTextViews then
 * removes the holder's previous overlays and adds the ones the cover has enabled. Every position
 * is its own view type.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.Cover
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.PhotoType
import app.lorronex.bethere.model.TextAlignment
import app.lorronex.bethere.model.User
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.getDateText
import app.lorronex.bethere.utils.getFont

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

var eventsAdapterContext: Context? = null

class EventsAdapter(private val mContext: Context,
                    private val currentUser: User,
                    private val mEvents: List<Event>,
                    private val recyclerViewHeight: Int?)
    : RecyclerView.Adapter<EventsAdapter.ViewHolder>(){

    /**
     * Assigned only through useInterface; a tap before that throws
     * UninitializedPropertyAccessException when handleClickInAdapter reads it.
     */
    lateinit var eventsAdapterInterface: EventsAdapterInterface
    /**
     * Card size in pixels, set in onCreateViewHolder before any holder exists to bind, and read by
     * the overlay methods to turn ratios into pixels.
     */
    private var widthCover = 0.0
    private var heightCover = 0.0
    fun useInterface(adapterInterface: EventsAdapterInterface){
        this.eventsAdapterInterface = adapterInterface
    }
    private fun handleClickInAdapter(event: Event){
        eventsAdapterInterface.handleClickInFragment(event)
    }
    private var streetAddressLatitude: Double? = null
    private var streetAddressLongitude: Double? = null
    private lateinit var eventCoverRelativeLayout: RelativeLayout
    /**
     * Overwritten on each bind, so it holds the most recently bound holder.
     */
    private lateinit var eventsAdapterHolder: EventsAdapter.ViewHolder

    override fun getItemCount(): Int {
        Log.d("EventsAdapter", "mEvents.size is ${mEvents.size}")
        return mEvents.size
    }
    override fun getItemViewType(position: Int): Int {
        // Returning the position makes every item its own view type, so a holder is only reused
        // for the same position and onCreateViewHolder runs once for each new position.
        return position
    }
    override fun getItemId(position: Int): Long {
        // Ids are the positions themselves, so an item's id changes if it moves.
        return position.toLong()
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.cell_event, parent , false)
        // recyclerViewHeight must be non-null here, since !! throws NullPointerException
        // otherwise. For example, a height of 640 px gives widthCover 640 * 9 / 16 = 360 px.
        heightCover = recyclerViewHeight!!.toDouble()
        widthCover = heightCover * 9 / 16
        var layoutParams: ViewGroup.MarginLayoutParams
        layoutParams = ViewGroup.MarginLayoutParams(widthCover.toInt(), heightCover.toInt())
        // Margins of 8 dp on the left and right separate the cards, while the card itself stays
        // exactly widthCover by heightCover.
        layoutParams.rightMargin = dpToPixels(8.toFloat())
        layoutParams.leftMargin = dpToPixels(8.toFloat())
        view.layoutParams = layoutParams
        // The cover layout gets the same size, so the overlay ratios map onto the whole card.
        val params = RelativeLayout.LayoutParams(widthCover.toInt(), heightCover.toInt())
        eventCoverRelativeLayout = view.findViewById(R.id.eventCover_relativeLayout_EventCell)
        eventCoverRelativeLayout.layoutParams = params
        return ViewHolder(view)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        eventsAdapterHolder = holder
        val event = mEvents[position]
        // The listener captures this bind's event, so a later bind replaces it with that
        // position's event.
        holder.itemView.setOnClickListener{ handleClickInAdapter(event) }
        val rounded_rec: Drawable? = mContext.getDrawable(R.drawable.rounded_gray)
        Log.d("eventsAdapter", "event.getCover().getPhotoType() ${event.cover.getPhotoType()}")
        // For Unsplash covers the cropped URL is preferred and the full URL is the fallback; if
        // both are null nothing is loaded. Gallery covers load the gallery URL, and any other
        // photo type loads nothing and leaves the view as it was.
        if(event.cover.getPhotoType() == PhotoType.Unsplash) {
            val croppedUnsplashPhotoURL = event.cover.croppedUnsplashPhotoURL
            if (croppedUnsplashPhotoURL != null) {
                rounded_rec?.setTint(Color.rgb(69, 69, 69))
                holder.eventImageView.background = rounded_rec
                Picasso.get().load(croppedUnsplashPhotoURL).placeholder(R.drawable.rounded_gray)
                    .into(holder.eventImageView)
            } else if (event.cover.getUnsplashPhotoURL() != null){
                val unsplashPhotoURL = event.cover.getUnsplashPhotoURL()
                rounded_rec?.setTint(Color.rgb(69, 69, 69))
                holder.eventImageView.background = rounded_rec
                Picasso.get().load(unsplashPhotoURL).placeholder(R.drawable.rounded_gray)
                    .into(holder.eventImageView)
            }
        } else if (event.cover.getPhotoType() == PhotoType.Gallery) {
            val galleryPhotoURL = event.cover.getGalleryPhotoURL()
            rounded_rec?.setTint(Color.rgb(69, 69, 69))
            holder.eventImageView.background = rounded_rec
            Picasso.get().load(galleryPhotoURL).placeholder(R.drawable.rounded_gray)
                .into(holder.eventImageView)
        }
        // Clipping to the outline lets the image take the rounded shape of the background drawable
        // set above.
        holder.eventImageView.setClipToOutline(true)
        holder.eventImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        Log.d("EventsAdapter", "\n\nevent is" + event.eventName)
        // The cast requires mContext to be a FragmentActivity; otherwise it throws
        // ClassCastException on every bind.
        val defaultTextViewColor = ContextCompat.getColor(mContext as FragmentActivity, R.color.yellowMustard)
        setUpTextViews(event, holder)
    }
    private fun setUpTextViews(event: Event, holder: ViewHolder) {
        // Overlays from an earlier bind are removed first so rebinding does not stack duplicate
        // TextViews on the cover; the fields still point at the removed views until the add
        // methods replace them.
        holder.eventNameCoverTextView?.let { holder.eventImageViewRelativeLayout.removeView(it) }
        holder.startDateTimeCoverTextView?.let { holder.eventImageViewRelativeLayout.removeView(it) }
        holder.locationCoverTextView?.let { holder.eventImageViewRelativeLayout.removeView(it) }
        // Each overlay is added only when its flag is set, in the order name, date, location, so a
        // later one draws above an earlier one where they overlap.
        if (event.cover.isEventNameChecked) {
            addEventNameSubView(event, event.cover, holder)
        }
        if (event.cover.isStartTimeDateChecked) {
            addStartDateTimeSubView(event, event.cover, holder)
        }
        if (event.cover.isLocationChecked) {
            addLocationSubView(event, event.cover, holder)
        }
    }
    private fun addEventNameSubView(event: Event, cover: Cover, holder: ViewHolder) {
        // A new TextView is created on each bind and kept in the holder so the next setUpTextViews
        // can remove it.
        holder.eventNameCoverTextView = TextView(mContext as FragmentActivity)
        holder.eventNameCoverTextView?.tag = "eventNameCover_textView_EventsAdapter"
        val eventName = event.eventName
        holder.eventNameCoverTextView?.text = eventName
        val textAlignmentEventName = cover.textAlignmentEventName
        // left maps to VIEW_START and right to VIEW_END; every other value, null included, centers
        // the text.
        if (textAlignmentEventName == TextAlignment.left) {
            holder.eventNameCoverTextView?.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START)
        } else if (textAlignmentEventName == TextAlignment.right) {
            holder.eventNameCoverTextView?.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END)
        } else {
            holder.eventNameCoverTextView?.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
        }
        val eventNameXPositionRatio = cover.eventNameXPositionRatio
        val eventNameYPositionRatio = cover.eventNameYPositionRatio
        val eventNameWidthRatio = cover.eventNameWidthRatio
        val eventNameHeightRatio = cover.eventNameHeightRatio
        // Ratios are fractions of the card and must be non-null. On a 360 by 640 card, an x ratio
        // of 0.1 and a width ratio of 0.8 give x = 36 px and width = 288 px.
        val xEventName = eventNameXPositionRatio!! * widthCover
        val yEventName = eventNameYPositionRatio!! * heightCover
        val widthEventName = eventNameWidthRatio!! * widthCover
        val heightEventName = eventNameHeightRatio!! * heightCover
        holder.eventNameCoverTextView?.x = xEventName.toFloat()
        holder.eventNameCoverTextView?.y = yEventName.toFloat()
        holder.eventNameCoverTextView?.width = widthEventName.toInt()
        holder.eventNameCoverTextView?.height = heightEventName.toInt()
        var alpha: Int
        val red = cover.eventNameColorRed
        val green = cover.eventNameColorGreen
        val blue = cover.eventNameColorBlue
        val a = cover.eventNameColorAlpha
        // The text color is set only when all three components exist; otherwise the TextView keeps
        // its default color. The alpha fraction is scaled to 0-255 and truncated, so 0.5 becomes
        // 127, and a null alpha means fully opaque 255.
        if ((red != null) && (green != null) && (blue != null)) {
            val rgb = Color.rgb(red, green, blue)
            alpha = if(a != null) {
                Log.d("EventsAdapter", "a is null")
                (a * 255).toInt()
            } else {
                255
            }
            Log.d("EventsAdapter", "alpha is $alpha")
            val rgbWithAlpha: Int = ColorUtils.setAlphaComponent(rgb, alpha)
            holder.eventNameCoverTextView?.setTextColor(rgbWithAlpha)
        }
        val eventNameBoxRed = cover.eventNameBoxColorRed
        val eventNameBoxGreen = cover.eventNameBoxColorGreen
        val eventNameBoxBlue = cover.eventNameBoxColorBlue
        val eventNameBoxAlpha = cover.eventNameBoxColorAlpha
        // The box color becomes the TextView background, with the same null rules and alpha
        // scaling as the text color.
        if ((eventNameBoxRed != null) && (eventNameBoxGreen != null) && (eventNameBoxBlue != null)) {
            val alphaBox = if(eventNameBoxAlpha != null) {
                (eventNameBoxAlpha * 255).toInt()
            } else {
                255
            }
            val rgbBox = ColorUtils.setAlphaComponent(Color.rgb(eventNameBoxRed, eventNameBoxGreen, eventNameBoxBlue), alphaBox)
            holder.eventNameCoverTextView?.setBackgroundColor(rgbBox)
        }
        // Uniform autosizing between 6 and 300 in steps of 1, with 2 as the unit code, fits the
        // text to the fixed box size set above.
        holder.eventNameCoverTextView?.setAutoSizeTextTypeUniformWithConfiguration(6, 300, 1, 2)
        holder.eventNameCoverTextView?.gravity = Gravity.CENTER_VERTICAL
        val eventNameFontType = cover.eventNameFont
        val font: Typeface?
        val isBold = cover.isEventNameFontBold
        // A font is applied only when the bold flag is present, and in that case the font type
        // must be non-null or !! throws.
        if (isBold != null) {
            val bold = isBold
            font = getFont(eventNameFontType!!, bold, mContext as FragmentActivity)
            holder.eventNameCoverTextView?.typeface = font
        }
        holder.eventImageViewRelativeLayout.addView(holder.eventNameCoverTextView)
    }
    private fun addStartDateTimeSubView(event: Event, cover: Cover, holder: ViewHolder) {
        holder.startDateTimeCoverTextView = TextView(mContext as FragmentActivity)
        holder.startDateTimeCoverTextView!!.tag = "startDateTimeCover_textView_EventsAdapter"
        // The displayed text is whatever getDateText returns for the start date.
        val daysBetweenText: String = getDateText(event.startDate)
        holder.startDateTimeCoverTextView?.text = daysBetweenText
        val textAlignmentEventName = cover.textAlignmentStartDate
        if (textAlignmentEventName == TextAlignment.left) {
            holder.startDateTimeCoverTextView?.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START)
        } else if (textAlignmentEventName == TextAlignment.right) {
            holder.startDateTimeCoverTextView?.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END)
        } else {
            holder.startDateTimeCoverTextView?.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
        }
        // Uses the same ratio scaling as the name overlay, and all four ratios must be non-null.
        val xPosition = cover.startDateTimeXPositionRatio!! * widthCover
        val yPosition = cover.startDateTimeYPositionRatio!! * heightCover
        val width = cover.startDateTimeWidthRatio!! * widthCover
        val height = cover.startDateTimeHeightRatio!! * heightCover
        holder.startDateTimeCoverTextView?.x = xPosition.toFloat()
        holder.startDateTimeCoverTextView?.y = yPosition.toFloat()
        holder.startDateTimeCoverTextView?.width = width.toInt()
        holder.startDateTimeCoverTextView?.height = height.toInt()
        // The red, green, blue and alpha vars are reused: first for the text color, then
        // reassigned below for the box color.
        var red = cover.startDateTimeColorRed
        var green = cover.startDateTimeColorGreen
        var blue = cover.startDateTimeColorBlue
        var alpha = cover.startDateTimeColorAlpha
        if ((red != null) && (green != null) && (blue != null)) {
            val rgb = Color.rgb(red, green, blue)
            val alphaComponent = alpha?.let { (it * 255).toInt() } ?: 255
            val rgbWithAlpha: Int = ColorUtils.setAlphaComponent(rgb, alphaComponent)
            holder.startDateTimeCoverTextView?.setTextColor(rgbWithAlpha)
        }
        red = cover.startDateTimeBoxColorRed
        green = cover.startDateTimeBoxColorGreen
        blue = cover.startDateTimeBoxColorBlue
        alpha = cover.startDateTimeBoxColorAlpha
        if ((red != null) && (green != null) && (blue != null)) {
            val rgbBox = Color.rgb(red, green, blue)
            val alphaComponent = alpha?.let { (it * 255).toInt() } ?: 255
            val rgbWithAlpha: Int = ColorUtils.setAlphaComponent(rgbBox, alphaComponent)
            holder.startDateTimeCoverTextView?.setBackgroundColor(rgbWithAlpha)
        }
        holder.startDateTimeCoverTextView?.setAutoSizeTextTypeUniformWithConfiguration(6, 300, 1, 2)
        holder.startDateTimeCoverTextView?.gravity = Gravity.CENTER_VERTICAL
        val startTimeDateFontType = cover.startTimeDateFont
        val font: Typeface?
        val isBold = cover.isStartTimeDateFontBold
        if (isBold != null) {
            val bold = isBold
            font = getFont(startTimeDateFontType!!, bold, mContext as FragmentActivity)
            holder.startDateTimeCoverTextView?.typeface = font
        }
        holder.eventImageViewRelativeLayout.addView(holder.startDateTimeCoverTextView)
    }
    private fun addLocationSubView(event: Event, cover: Cover, holder: ViewHolder) {
        holder.locationCoverTextView = TextView(mContext as FragmentActivity)
        holder.locationCoverTextView!!.tag = "locationCover_textView_EventsAdapter"
        if (event.streetAddress != null) {
            // Only the part before the first comma is shown, so "A, B, C" displays "A"; a null
            // streetAddress leaves the text empty.
            val splitAddress: List<String> = event.streetAddress!!.split(",")
            if (splitAddress.isNotEmpty()) {
                holder.locationCoverTextView!!.text = splitAddress[0]
            }
        }
        val locationTextAlignment = cover.textAlignmentLocation
        if (locationTextAlignment == TextAlignment.left) {
            holder.locationCoverTextView?.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        } else if (locationTextAlignment == TextAlignment.right) {
            holder.locationCoverTextView?.textAlignment = View.TEXT_ALIGNMENT_VIEW_END
        } else {
            holder.locationCoverTextView?.textAlignment =View.TEXT_ALIGNMENT_CENTER
        }
        holder.locationCoverTextView?.setAutoSizeTextTypeUniformWithConfiguration(6,300,1,2)
        holder.locationCoverTextView?.gravity = Gravity.CENTER_VERTICAL //0x00000010
        val xPosition = cover.locationXPositionRatio!! * widthCover
        val yPosition = cover.locationYPositionRatio!! * heightCover
        val width = cover.locationWidthRatio!! * widthCover
        val height = cover.locationHeightRatio!! * heightCover
        holder.locationCoverTextView!!.x = xPosition.toFloat()
        holder.locationCoverTextView!!.y = yPosition.toFloat()
        holder.locationCoverTextView!!.width = width.toInt()
        holder.locationCoverTextView!!.height = height.toInt()
        var red = cover.locationColorRed
        var green = cover.locationColorGreen
        var blue = cover.locationColorBlue
        // Here alpha is computed before the component check, with the same scaling, so 0.25
        // becomes 63.
        var alpha: Int = cover.locationColorAlpha?.let { (it * 255).toInt() } ?: 255
        if ((red != null) && (green != null) && (blue != null)) {
            val rgb = Color.rgb(red, green, blue)
            val rgbWithAlpha: Int = ColorUtils.setAlphaComponent(rgb, alpha)
            holder.locationCoverTextView?.setTextColor(rgbWithAlpha)
        }
        red = cover.locationBoxColorRed
        green = cover.locationBoxColorGreen
        blue = cover.locationBoxColorBlue
        alpha = cover.locationBoxColorAlpha?.let { (it * 255).toInt() } ?: 255
        if ((red != null) && (green != null) && (blue != null)) {
            val rgbBox = Color.rgb(red, green, blue)
            val rgbWithAlpha: Int = ColorUtils.setAlphaComponent(rgbBox, alpha)
            holder.locationCoverTextView?.setBackgroundColor(rgbWithAlpha)
        }
        val locationFontType = cover.locationFont
        val font: Typeface?
        val isBold = cover.isLocationFontBold
        if (isBold != null) {
            val bold = isBold
            font = getFont(locationFontType!!, bold, mContext as FragmentActivity)
            holder.locationCoverTextView?.typeface = font
        }
        holder.eventImageViewRelativeLayout.addView(holder.locationCoverTextView)
    }
    private fun setUpGoingStyle(holder: ViewHolder) {
    }
    private fun setUpNotGoingStyle(holder: ViewHolder){
    }
    /**
     * The overlay TextViews are nullable because they are created during binding rather than found
     * in the layout; eventImageViewRelativeLayout is their parent.
     */
    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView){
        var moreOptionsButton: ImageView = itemView.findViewById(R.id.moreOptions_imageView_EventCell)
        var relativeLayout: RelativeLayout = itemView.findViewById(R.id.relativeLayout_EventCell)
        var eventImageViewRelativeLayout: RelativeLayout = itemView.findViewById(R.id.eventCover_relativeLayout_EventCell)
        // RELATIVE LAYOUT SUBVIEWS
        var eventImageView: ImageView = itemView.findViewById(R.id.eventCover_imageView_EventCell)
        var unsplashAuthorTextView: TextView? = null
        var eventNameCoverTextView: TextView? = null
        var startDateTimeCoverTextView: TextView? = null
        var locationCoverTextView: TextView? = null
        var safetyMeasuresCoverTextView: TextView? = null
        /**
         * These dialogs must be assigned before use, since reading one first throws
         * UninitializedPropertyAccessException.
         */
        lateinit var goingBottomSheetDialog: BottomSheetDialog
        lateinit var mapsBottomSheetDialog: BottomSheetDialog
        lateinit var urlAddressBottomSheetDialog: BottomSheetDialog
    }
    private fun showBottomSheetMapOptions(lat: Double, _long: Double, holder: ViewHolder) {
        // Shows the holder's maps dialog, which must already be assigned.
        holder.mapsBottomSheetDialog.show()
    }
    private fun hideDescription(holder: ViewHolder) {

    }
    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        super.onViewDetachedFromWindow(holder)
    }
    private fun setUpEmptyLocationViews(holder: ViewHolder) {

    }
    private fun showBottomSheetURLAddressOptions(addressUrl: String, holder: ViewHolder) {
    }
}
