/*
 * Binds a list of events to rows of the latest-message cell in a RecyclerView, showing a
 * private-lock icon, a Host or Staff badge, the cover photo, the event name and a countdown to the
 * event's start. Which action buttons appear depends on the event's price and access type and on
 * the current user's role, read from the shared values currentUser, currentUserStaffEventIDs,
 * currentUserPaymentAcceptedEventIDs and globalGoingToEventIDs at bind time. A row therefore
 * reflects those values only as they stood when it was last bound. Taps are forwarded to the
 * ChatsAdapterInterface set through useChatsAdapterInterface.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.currentUser
import app.lorronex.bethere.currentUserPaymentAcceptedEventIDs
import app.lorronex.bethere.currentUserStaffEventIDs
import app.lorronex.bethere.globalGoingToEventIDs
import app.lorronex.bethere.model.AccessControlType
import app.lorronex.bethere.model.CoverBackgroundType
import app.lorronex.bethere.model.Event
import app.lorronex.bethere.model.EventPriceType
import app.lorronex.bethere.model.EventPrivacyType
import app.lorronex.bethere.model.PhotoType
import app.lorronex.bethere.utils.dpToPixels

import com.squareup.picasso.Picasso

import java.util.Date

class ChatsAdapter (private var mContext: Context, private var mEventChats: List<Event>) : RecyclerView.Adapter<ChatsAdapter.ViewHolder>() {

    private val chatsAdapterTag = "ChatsAdapterTag"

    /**
     * Must be set through useChatsAdapterInterface before any row is tapped, otherwise the click
     * listeners throw UninitializedPropertyAccessException.
     */
    lateinit var chatsAdapterInterface: ChatsAdapterInterface
    fun useChatsAdapterInterface(adapterInterface: ChatsAdapterInterface) {
        this.chatsAdapterInterface = adapterInterface
    }

    /**
     * Looks up each cell's views once when the cell is inflated, so binding a recycled row only
     * updates them.
     */
    class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView) {
        var eventImageView: ImageView = itemView.findViewById(R.id.event_imageView_LatestMessageCell)
        var privateLock: ImageView = itemView.findViewById<ImageView>(R.id.privacy_imageView_LatestMessageCell)
        var eventNameTextView: TextView = itemView.findViewById(R.id.eventName_textView_LatestMessageCell)
        var hostTextView: TextView = itemView.findViewById(R.id.host_textView_LatestMessageCell)
        var timeUntilTextView: TextView = itemView.findViewById(R.id.starts_in_TextView_LatestMessageCell)

        var verifyPaymentButton: ImageView = itemView.findViewById<ImageView>(R.id.verifyPayment_imageView_LatestMessageCell)
        var scanTicketButton: ImageView = itemView.findViewById<ImageView>(R.id.scanTicket_imageView_LatestMessageCell)
        var ticketButton: ImageView = itemView.findViewById<ImageView>(R.id.ticket_imageView_LatestMessageCell)
        var chatButton: ImageView = itemView.findViewById<ImageView>(R.id.chat_imageView_LatestMessageCell)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the cell itself.
        val view = LayoutInflater.from(mContext).inflate(R.layout.cell_latest_message, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = mEventChats[position]
        val latestMessage = event.latestMessage

        // The gray drawable is fetched on each bind and tinted this dark gray, then set as the
        // background behind a cover photo while it loads; getDrawable may return null, hence the
        // safe calls below.
        val tintColor = Color.rgb(69, 69, 69)
        val drawable = mContext.getDrawable(R.drawable.rounded_gray)

        if (event.eventPrivacyType == EventPrivacyType.Private) {
            holder.privateLock.visibility = View.VISIBLE
        } else {
            holder.privateLock.visibility = View.GONE
        }

        // The current user counts as host when listed among the event's co-hosts
        val currentUserIsHost = event.coHosts.any { it.uid == currentUser?.uid }
        // A user who is both a co-host and staff is shown the Host badge, because the staff check
        // is only reached for non-hosts.
        if (currentUserIsHost) {
            holder.hostTextView.text = mContext.getString(R.string.host)
            val hostBackground = mContext.getDrawable(R.drawable.rounded_purple)
            holder.hostTextView.background = hostBackground
            holder.hostTextView.visibility = View.VISIBLE
        } else {
            if (currentUserStaffEventIDs.contains(event.eventID)) {
                holder.hostTextView.text = mContext.getString(R.string.staff)
                val hostBackground = mContext.getDrawable(R.drawable.rounded_coral)
                holder.hostTextView.background = hostBackground
                holder.hostTextView.visibility = View.VISIBLE
            } else {
                holder.hostTextView.visibility = View.GONE
            }
        }

        // Holders are recycled, so every button is reset to its default before the rules below
        // turn some of them on.
        holder.verifyPaymentButton.visibility = View.GONE
        holder.ticketButton.visibility = View.GONE
        holder.scanTicketButton.visibility = View.GONE
        holder.chatButton.visibility = View.VISIBLE

        val accessType = event.accessControlType

        // For paid events a host gets scan and verify, and a guest sees a ticket only once the
        // event's ID is in the payment-accepted set.
        if (event.eventPriceType == EventPriceType.Paid) {
            if (currentUserIsHost) {
                holder.scanTicketButton.visibility = View.VISIBLE
                holder.verifyPaymentButton.visibility = View.VISIBLE
            } else {
                if (currentUserPaymentAcceptedEventIDs.contains(event.eventID)) {
                    holder.ticketButton.visibility = View.VISIBLE
                }
            }
        } else {
            // For free events with manual access a host gets verify and scan, and a guest sees a
            // ticket only when the event's ID is in the going set.
            if (accessType == AccessControlType.Manual) {
                if (currentUserIsHost) {
                    holder.verifyPaymentButton.visibility = View.VISIBLE
                    holder.scanTicketButton.visibility = View.VISIBLE
                } else {
                    if (globalGoingToEventIDs.contains(event.eventID)) {
                        holder.ticketButton.visibility = View.VISIBLE
                    }
                }
            } else {
                // With any other access type on a free event, hosts can scan and everyone else
                // sees a ticket.
                if (currentUserIsHost) {
                    holder.scanTicketButton.visibility = View.VISIBLE
                } else {
                    holder.ticketButton.visibility = View.VISIBLE
                }
            }
        }

        // This check overrides the choices above: when ticket management is off, only the chat
        // button is left. When it is on, staff always get scan and see a ticket only if going,
        // while non-staff keep what was decided above.
        if (event.needsTicketManagement) {
            if (currentUserStaffEventIDs.contains(event.eventID)) {
                holder.scanTicketButton.visibility = View.VISIBLE

                if (globalGoingToEventIDs.contains(event.eventID)) {
                    holder.ticketButton.visibility = View.VISIBLE
                } else {
                    holder.ticketButton.visibility = View.GONE
                }
            }
        } else {
            holder.scanTicketButton.visibility = View.GONE
            holder.ticketButton.visibility = View.GONE
            holder.verifyPaymentButton.visibility = View.GONE
        }

        // Cancelling the pending load and clearing the image keeps a recycled row from showing the
        // previous event's cover.
        Picasso.get().cancelRequest(holder.eventImageView)
        holder.eventImageView.setImageDrawable(null)
        // Covers that are not photos leave the image empty.
        if (event.cover.getCoverBackgroundType() == CoverBackgroundType.Photo) {
            // A 45×80 dp target converted to pixels, used to resize and center-crop the uncropped
            // photo URLs.
            val width = dpToPixels(45f)
            val height = dpToPixels(80f)
            if (event.cover.getPhotoType() == PhotoType.Unsplash) {
                // A cropped photo URL is loaded as is, without resizing.
                if (event.cover.croppedUnsplashPhotoURL != null) {
                    drawable?.setTint(tintColor)
                    holder.eventImageView.background = drawable
                    Picasso.get()
                            .load(event.cover.croppedUnsplashPhotoURL)
                            .placeholder(R.drawable.rounded_gray)
                            .into(holder.eventImageView)
                } else {
                    if (event.cover.getUnsplashPhotoURL() != null) {
                        drawable?.setTint(tintColor)
                        holder.eventImageView.background = drawable
                        Picasso.get()
                                .load(event.cover.getUnsplashPhotoURL())
                                .resize(width, height)
                                .centerCrop()
                                .placeholder(R.drawable.rounded_gray)
                                .into(holder.eventImageView)
                    }
                }
            } else if (event.cover.getPhotoType() == PhotoType.Gallery) {
                val photoURL = event.cover.getGalleryPhotoURL()
                drawable?.setTint(tintColor)
                holder.eventImageView.background = drawable
                Picasso.get()
                        .load(photoURL)
                        .resize(width, height)
                        .centerCrop()
                        .placeholder(R.drawable.rounded_gray)
                        .into(holder.eventImageView)
            }
            // Clipping to the outline gives the photo the rounded shape of its background.
            holder.eventImageView.clipToOutline = true
            holder.eventImageView.scaleType = ImageView.ScaleType.CENTER_CROP
        }

        holder.eventNameTextView.text = event.eventName

        Log.d(chatsAdapterTag, "latestMessage is ${latestMessage?.text}")

        // Listeners are replaced on every bind so each one captures the event of the row it now
        // shows.
        holder.verifyPaymentButton.setOnClickListener {
            this.chatsAdapterInterface.handleShowVerifyPayment(event)
        }

        holder.scanTicketButton.setOnClickListener {
            this.chatsAdapterInterface.handleScanTicket(event)
        }

        holder.ticketButton.setOnClickListener {
            this.chatsAdapterInterface.handleShowTicket(event)
        }

        holder.chatButton.setOnClickListener {
            this.chatsAdapterInterface.handleShowChat(event)
        }

        holder.itemView.setOnClickListener {
            this.chatsAdapterInterface.handleSelectRow(event)
        }

        // The countdown uses the start date of the latest message's event, and a row without a
        // latest message shows no countdown.
        if (latestMessage != null) {
            val startDate = latestMessage.event.startDate
            holder.timeUntilTextView.text = timeUntil(startDate)
        } else {
            holder.timeUntilTextView.text = ""
        }
    }

    /**
     * Builds a localized countdown from now to startDate. Whole days are shown when there are two
     * or more; exactly one day adds hours only when there are more than one. Below a day it shows
     * hours, then minutes, and otherwise the already-started text, which also covers any past date
     * because every part is then zero or negative.
     */
    fun timeUntil(startDate: Date): String {
        var currentDate = Date()
        val diff = startDate.time - currentDate.time
        Log.d("chatsAdapter", "diff is ${diff} because startDate.time is ${startDate.time} and currentDate.time is ${currentDate.time}")
        // Truncating division splits the difference into parts: 90,061,000 ms gives days = 1, hour
        // = 25 % 24 = 1 and min = 1501 % 60 = 1, which yields "1 day" because hour is not above 1.
        val min = diff / (1000 * 60) % 60
        val hour = diff / (1000 * 60 * 60) % 24
        val days = diff / (1000 * 60 * 60 * 24)
        // Requires the adapter's context to be a FragmentActivity, otherwise each cast throws
        // ClassCastException.
        val startsIn = (mContext as FragmentActivity).getString(R.string.startsIn)
        val days_string = (mContext as FragmentActivity).getString(R.string.days)
        val day_string = (mContext as FragmentActivity).getString(R.string.day)
        val and_string = (mContext as FragmentActivity).getString(R.string.and)
        val hours_string = (mContext as FragmentActivity).getString(R.string.hours)
        val min_string = (mContext as FragmentActivity).getString(R.string.min)
        var willStart = (mContext as FragmentActivity).getString(R.string.alreadyStarted)
        if (days > 1) {
            // For example, 2.5 days gives days = 2 and the text startsIn 2 days, with leftover
            // hours dropped.
            willStart = "$startsIn $days $days_string"
        } else if (days == 1L) {
            if (hour > 1) {
                willStart = "$startsIn 1 $day_string $and_string $hour $hours_string"
            } else {
                willStart = "$startsIn 1 $day_string"
            }
        } else {
            if (hour >= 1) {
                willStart = "$startsIn $hour $hours_string"
            } else if (min >= 1) {
                willStart = "$startsIn $min $min_string"
            }
        }
        return willStart
    }

    /**
     * Formats how long ago a timestamp was as a dot followed by seconds, minutes, hours or days,
     * truncating each value. For example, 7,200,000 ms ago gives 7200 seconds and "·  2 h".
     */
    private fun getTimeAgoText(messageTimestamp: Long): String {
        val currentTimestamp = System.currentTimeMillis()
        val timeDiff = (currentTimestamp - messageTimestamp)
        val seconds = (timeDiff / 1000).toInt()

        // A timestamp in the future (negative seconds) or exactly 86,400 seconds ago matches no
        // branch and gives an empty string.
        return if (seconds in IntRange(0, 59)) {
            "·  ${seconds} s"
        } else if (seconds in IntRange(60, 3599)) {
            "·  ${seconds / 60} m"
        } else if (seconds in IntRange(3600, 86399)) {
            "·  ${seconds / 3600} h"
        } else if (seconds > 86400) {
            "·  ${seconds / 86400} d"
        } else {
            ""
        }
    }

    /**
     * One row per event in the list given to the constructor.
     */
    override fun getItemCount(): Int {
        return mEventChats.size
    }
}
