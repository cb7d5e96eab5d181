/*
 * Renders an event's chat messages in a RecyclerView from one cell layout that holds views for
 * three styles: outgoing on the right, incoming on the left, and bthr messages in a single text
 * view. onBindViewHolder picks the style from the sender's uid. Each show method sets the
 * visibility of every styled view, showing its own and hiding the rest, because recycled holders
 * keep whatever the previous message left visible. Outgoing and incoming rows load the sender's
 * profile image with Picasso, then fill in the username and a time-of-day string from
 * getTimestampText.
 */
package app.lorronex.bethere.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.ChatMessage
import app.lorronex.bethere.utils.dpToPixels
import app.lorronex.bethere.utils.isValidUrl

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EventChatAdapter (
    private var mContext: Context,
    private var mMessages: List<ChatMessage>,
    private var currentUserID: String) :
    RecyclerView.Adapter<EventChatAdapter.ViewHolder>() {

    private val eventChatAdapterTag = "EventChatAdapterTag"
    /**
     * Pixel size used as both width and height in the Picasso resize, so profile images are square
     * before centerCrop.
     */
    val imageViewWidth = dpToPixels(30F)
    private var widthCover = 54.0
    private var heightCover = 96.0

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var incomingLeftImageView: ImageView = itemView.findViewById(R.id.incomingLeft_imageView)
        var incomingLeftTextView: TextView = itemView.findViewById(R.id.incomingLeft_textView)
        var incomingLeftUsernameTextView: TextView =
            itemView.findViewById(R.id.username_incomingLeft_Textview)
        var incomingLeftTimestampTextView: TextView =
            itemView.findViewById(R.id.timestamp_incomingLeft_Textview)
        var incomingLeftLinearLayout: LinearLayout = itemView.findViewById(R.id.incomingLeft_LinearLayout)
        var outgoingRightImageView: ImageView = itemView.findViewById(R.id.outgoingRight_imageView)
        var outgoingRightTextView: TextView = itemView.findViewById(R.id.outgoingRight_textView)
        var outgoingRightUsernameTextView: TextView =
            itemView.findViewById(R.id.username_outgoingRight_Textview)
        var outgoingRightTimestampTextView: TextView =
            itemView.findViewById(R.id.timestamp_outgoingRight_Textview)
        var bthrTextView: TextView = itemView.findViewById(R.id.bthr_textView_MessageCell)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.cell_message, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // populate views with information from the message
        val message = mMessages[position]

        // The current-user check runs first, so a message counts as outgoing whenever its sender
        // is the current user; the literal uid check comes next, and every other sender is
        // incoming.
        if (message.fromUser.uid == currentUserID) {
            // this message is outgoing, and should appear on the right
            showMessageOutgoingRight(holder, message)
        } else if (message.fromUser.uid == "bthr") {
            // this message is from bthr
            showMessageBthr(holder, message)
        } else {
            // this message is incoming, and should appear on the left
            showMessageIncomingLeft(holder, message)
        }
    }

    /**
     * Only bthrTextView is shown, with the message text; the image, username and timestamp views
     * are hidden and left as they were.
     */
    private fun showMessageBthr(holder: ViewHolder, message: ChatMessage) {
        // set holder views
        holder.apply {
            bthrTextView.visibility = View.VISIBLE

            outgoingRightImageView.visibility = View.GONE
            outgoingRightTextView.visibility = View.GONE
            outgoingRightUsernameTextView.visibility = View.GONE
            outgoingRightTimestampTextView.visibility = View.GONE

            incomingLeftImageView.visibility = View.GONE
            incomingLeftTextView.visibility = View.GONE
            incomingLeftUsernameTextView.visibility = View.GONE
            incomingLeftTimestampTextView.visibility = View.GONE
            incomingLeftLinearLayout.visibility = View.GONE

            bthrTextView.text = message.text
        }
    }

    private fun showMessageOutgoingRight(holder: ViewHolder, message: ChatMessage) {
        // set holder views
        holder.apply {
            bthrTextView.visibility = View.GONE

            outgoingRightImageView.visibility = View.VISIBLE
            outgoingRightTextView.visibility = View.VISIBLE
            outgoingRightUsernameTextView.visibility = View.VISIBLE
            outgoingRightTimestampTextView.visibility = View.VISIBLE

            incomingLeftImageView.visibility = View.GONE
            incomingLeftTextView.visibility = View.GONE
            incomingLeftUsernameTextView.visibility = View.GONE
            incomingLeftTimestampTextView.visibility = View.GONE
            incomingLeftLinearLayout.visibility = View.GONE

            outgoingRightTextView.text = message.text
        }

        // set imageview
        val url = message.fromUser.profileImageURL
        if (url.isValidUrl()) {
            // The placeholder drawable is shown until the download finishes.
            Picasso.get()
                .load(url)
                .resize(imageViewWidth,imageViewWidth)
                .centerCrop()
                .placeholder(R.drawable.rounded_gray)
                .into(holder.outgoingRightImageView)
        }

        // populate username and timestamp
        holder.outgoingRightUsernameTextView.text = message.fromUser.username
        holder.outgoingRightTimestampTextView.text = getTimestampText(message.timestamp)
        // clipToOutline makes the image take the shape of the view's outline, such as a rounded
        // background, instead of its rectangular bounds.
        holder.outgoingRightImageView.clipToOutline = true
    }

    private fun getTimestampText(timestamp: Long): String {
        // convert milliseconds timestamp to date, dropping sub-second precision
        val timestampInMillis = (timestamp.toDouble() / 1000).toLong() * 1000
        val date = Date(timestampInMillis)
        // A new formatter is built on each call with the device's default locale and time zone;
        // "h:mm a" gives a 12-hour time such as 3:07 PM, with the AM/PM text depending on the
        // locale.
        val sdf = SimpleDateFormat("h:mm a", Locale.getDefault())

        return sdf.format(date) // return formatted date string
    }

    private fun showMessageIncomingLeft(holder: ViewHolder, message: ChatMessage) {
        // set holder views
        holder.apply {
            bthrTextView.visibility = View.GONE

            incomingLeftImageView.visibility = View.VISIBLE
            incomingLeftTextView.visibility = View.VISIBLE
            incomingLeftUsernameTextView.visibility = View.VISIBLE
            incomingLeftTimestampTextView.visibility = View.VISIBLE
            incomingLeftLinearLayout.visibility = View.VISIBLE

            outgoingRightImageView.visibility = View.GONE
            outgoingRightTextView.visibility = View.GONE
            outgoingRightUsernameTextView.visibility = View.GONE
            outgoingRightTimestampTextView.visibility = View.GONE

            incomingLeftTextView.text = message.text
        }

        // set imageview
        val url = message.fromUser.profileImageURL
        if (url.isValidUrl()) {
            Log.d(eventChatAdapterTag, "profileImageUrl is $url")
            Picasso.get()
                .load(url)
                .resize(imageViewWidth,imageViewWidth)
                .centerCrop()
                .placeholder(R.drawable.rounded_gray)
                .into(holder.incomingLeftImageView)
        } else {
            // Cancels any pending load into this recycled view and clears it, so a sender without
            // a valid URL neither shows the previous message's image nor gets it when a late load
            // completes.
            Picasso.get().cancelRequest(holder.incomingLeftImageView)
            holder.incomingLeftImageView.setImageDrawable(null)
        }

        // populate username and timestamp
        holder.incomingLeftUsernameTextView.text = message.fromUser.username
        holder.incomingLeftTimestampTextView.text = getTimestampText(message.timestamp)
        holder.incomingLeftImageView.clipToOutline = true
    }

    override fun getItemCount(): Int {
        // Logs the size on every call, and RecyclerView calls this often, for example during each
        // layout pass.
        Log.d(eventChatAdapterTag, "get item count, ${mMessages.size}")
        return mMessages.size
    }
}
