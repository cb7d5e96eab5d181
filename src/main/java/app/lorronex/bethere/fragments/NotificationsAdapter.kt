/*
 * Shows a flat list of section headers and notification rows in a RecyclerView, using two view
 * types. getItemViewType maps each NotificationItem to a header or notification code,
 * onCreateViewHolder inflates the layout for that code, and onBindViewHolder casts the holder back
 * to the matching kind and fills it. All five notification wrappers are bound the same way through
 * their UserNotification, so their section only matters through where the caller placed them in
 * the list. The items list is held as given and is never changed here.
 */
package app.lorronex.bethere.fragments

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.lorronex.bethere.R
import app.lorronex.bethere.model.PhotoType
import app.lorronex.bethere.model.UserNotification
import app.lorronex.bethere.model.UserNotificationType
import app.lorronex.bethere.utils.isValidUrl
import app.lorronex.bethere.utils.makeCircular

import com.squareup.picasso.Picasso

class NotificationsAdapter(
    private val items: ArrayList<NotificationItem>,
    private val context: Context
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The two view type codes: getItemViewType returns them and onCreateViewHolder switches on
     * them, so both must agree.
     */
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_NOTIFICATION = 1
    }

    /**
     * The when is exhaustive over the sealed class, so adding a NotificationItem subclass fails to
     * compile here until it is given a type.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is NotificationItem.SectionHeader -> TYPE_HEADER
            is NotificationItem.NewNotification, is NotificationItem.TodayNotification, is NotificationItem.ThisWeekNotification, is NotificationItem.ThisMonthNotification, is NotificationItem.EarlierNotification -> TYPE_NOTIFICATION
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any code other than the two constants throws, which can only happen if getItemViewType
        // starts returning a new value.
        return when (viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
            // only so the layout params resolve.
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.section_header, parent, false))
            TYPE_NOTIFICATION -> NotificationViewHolder(inflater.inflate(R.layout.notification_item, parent, false))
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on getItemViewType having given this position the matching holder: a
        // header always gets HeaderViewHolder and every other item gets NotificationViewHolder.
        when (val item = items[position]) {
            is NotificationItem.SectionHeader -> (holder as HeaderViewHolder).bind(item)
            is NotificationItem.NewNotification -> (holder as NotificationViewHolder).bind(item.notification)
            is NotificationItem.TodayNotification -> (holder as NotificationViewHolder).bind(item.notification)
            is NotificationItem.ThisWeekNotification -> (holder as NotificationViewHolder).bind(item.notification)
            is NotificationItem.ThisMonthNotification -> (holder as NotificationViewHolder).bind(item.notification)
            is NotificationItem.EarlierNotification -> (holder as NotificationViewHolder).bind(item.notification)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.headerTitle)

        fun bind(item: NotificationItem.SectionHeader) {
            // setText with an Int treats it as a string resource id, so titleResId must name a
            // resource.
            title.setText(item.titleResId)
        }
    }

    /**
     * Inner so bind can reach the adapter's context. Rows are reused, so each of the three handled
     * types sets both image visibilities and cancels earlier image loads before starting new ones.
     */
    inner class NotificationViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val eventNotificationImage: ImageView = itemView.findViewById(R.id.event_notificationImage)
        private val userProfileNotificationImage: ImageView = itemView.findViewById(R.id.userProfile_notificationImage)
        private val notificationTitle: TextView = itemView.findViewById(R.id.notificationTitle)
        private val notificationTimeAgo: TextView = itemView.findViewById(R.id.notificationTimeAgo)

        /**
         * Turns a millisecond timestamp's age into a whole number with one unit, each range
         * flooring to the largest unit that fits: 150000 ms ago is 150 s, which falls in 60..3599,
         * so 150 / 60 = 2 and the text ends in 2 m.
         */
        private fun getTimeAgoText(messageTimestamp: Long): String {
            val currentTimeInMillis = System.currentTimeMillis()
            // Milliseconds become seconds before toInt, truncating toward zero; a timestamp in the
            // future gives a negative value.
            val differenceInSeconds = ((currentTimeInMillis - messageTimestamp) / 1000).toInt()
            return when (differenceInSeconds) {
                in 0..59 -> "\u00B7  ${differenceInSeconds} s"
                in 60..3599 -> "\u00B7  ${differenceInSeconds / 60} m"
                in 3600..86399 -> "\u00B7  ${differenceInSeconds / 3600} h"
                else -> {
                    // Only negative ages reach the empty string; for example 90000 s gives 90000 /
                    // 86400 = 1 d.
                    if (differenceInSeconds >= 86400) "\u00B7  ${differenceInSeconds / 86400} d"
                    else ""
                }
            }
        }

        /**
         * Picks the look by notification type. The two user types show the round profile image and
         * a title built from the user, and an event invitation shows the event cover. The age text
         * is set afterwards for every type.
         */
        fun bind(notification: UserNotification) {
            val eventPlaceholder = context.getDrawable(R.drawable.rounded_gray)

            when(notification.type) {
                UserNotificationType.FRIEND_REQUEST -> {
                    userProfileNotificationImage.visibility = View.VISIBLE
                    eventNotificationImage.visibility = View.GONE
                    notification.user?.let {
                        notificationTitle.setText("${it.username} has sent you a friend request")
                        val imageUrl = it.profileImageURL
                        // A valid URL is loaded through Picasso with a gray placeholder, and the
                        // view is made circular. Otherwise any pending load for this reused view
                        // is cancelled so it cannot land later, and the default profile drawable
                        // becomes the background.
                        if (isValidUrl(imageUrl)) {
                            Picasso.get().load(imageUrl).placeholder(R.drawable.rounded_gray).into(userProfileNotificationImage)
                            userProfileNotificationImage.makeCircular()
                        } else {
                            Picasso.get().cancelRequest(userProfileNotificationImage)
                            userProfileNotificationImage.setImageDrawable(null)
                            val defaultProfileImage = (context as FragmentActivity).getDrawable(R.drawable.ic_userprofile)
                            userProfileNotificationImage.background = defaultProfileImage
                        }
                        userProfileNotificationImage.clipToOutline = true
                    }
                }
                // Same image handling as FRIEND_REQUEST; only the title text differs.
                UserNotificationType.NEW_FRIEND -> {
                    userProfileNotificationImage.visibility = View.VISIBLE
                    eventNotificationImage.visibility = View.GONE
                    notification.user?.let {
                        notificationTitle.setText("You are now connected with ${it.username}")
                        val imageUrl = it.profileImageURL
                        if (isValidUrl(imageUrl)) {
                            Picasso.get().load(imageUrl).placeholder(R.drawable.rounded_gray).into(userProfileNotificationImage)
                            userProfileNotificationImage.makeCircular()
                        } else {
                            Picasso.get().cancelRequest(userProfileNotificationImage)
                            userProfileNotificationImage.setImageDrawable(null)
                            val defaultProfileImage = (context as FragmentActivity).getDrawable(R.drawable.ic_userprofile)
                            userProfileNotificationImage.background = defaultProfileImage
                        }
                        userProfileNotificationImage.clipToOutline = true
                    }
                }
                UserNotificationType.EVENT_INVITATION -> {
                    userProfileNotificationImage.visibility = View.GONE
                    eventNotificationImage.visibility = View.VISIBLE
                    notification.event?.let {
                        // The first co-host is named as the inviter; with no co-hosts the title is
                        // not set here.
                        if (it.coHosts.isNotEmpty()) {
                            val mainCohost = it.coHosts.first()
                            notificationTitle.setText("${mainCohost.username} invited you to ${it.eventName}")
                        }
                        // The cropped Unsplash URL is preferred over the full one. If both are
                        // null, no image is requested and the image is left empty.
                        Picasso.get().cancelRequest(eventNotificationImage)
                        // Cancelling and then clearing the drawable keep a previous row's cover
                        // from showing up in place of this one.
                        eventNotificationImage.setImageDrawable(null)
                        // Before each load the gray-tinted placeholder is set as the background so
                        // the shape shows behind the image. A cover of any other photo type gets
                        // no load.
                        if (it.cover.getPhotoType() == PhotoType.Unsplash) {
                            val croppedUnsplashImageUrl = it.cover.croppedUnsplashPhotoURL
                            if (croppedUnsplashImageUrl != null) {
                                eventPlaceholder?.setTint(Color.rgb(69, 69, 69))
                                eventNotificationImage.background = eventPlaceholder
                                Picasso.get().load(croppedUnsplashImageUrl).placeholder(R.drawable.rounded_gray).into(eventNotificationImage)
                            } else {
                                val unsplashImageUrl = it.cover.getUnsplashPhotoURL()
                                if (unsplashImageUrl != null) {
                                    eventPlaceholder?.setTint(Color.rgb(69, 69, 69))
                                    eventNotificationImage.background = eventPlaceholder
                                    Picasso.get().load(unsplashImageUrl).placeholder(R.drawable.rounded_gray).into(eventNotificationImage)
                                }
                            }
                        } else if (it.cover.getPhotoType() == PhotoType.Gallery) {
                            val galleryImageUrl = it.cover.getGalleryPhotoURL()
                            eventPlaceholder?.setTint(Color.rgb(69, 69, 69))
                            eventNotificationImage.background = eventPlaceholder
                            Picasso.get().load(galleryImageUrl).placeholder(R.drawable.rounded_gray).into(eventNotificationImage)
                        }
                        // clipToOutline clips the image to the view's outline, and CENTER_CROP
                        // fills the view by scaling and cropping the cover.
                        eventNotificationImage.clipToOutline = true
                        eventNotificationImage.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                }
                else -> {
                    // Other types get an empty title and no image changes.
                    notificationTitle.setText("")
                }
            }
            // Runs after the branch for every type, so the age text on a reused row is always
            // replaced.
            notificationTimeAgo.setText(getTimeAgoText(notification.timestamp))
        }
    }
}
