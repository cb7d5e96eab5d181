/*
 * Shows the global userNotifications in a vertical list grouped under Today, This Week, This Month
 * and Earlier headers. onCreateView runs the list through transformNotifications, which uses the
 * time predicates below, and passes the result to NotificationsAdapter. The back button pops the
 * host's back stack, or finishes the host when the stack is empty. newInstance stores a flag in
 * the arguments, and onDestroyView reads it to show or hide the activity's bottom navigation view.
 */
package app.lorronex.bethere.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.R
import app.lorronex.bethere.model.UserNotification
import app.lorronex.bethere.userNotifications
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.ZoneId

class NotificationsFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var notificationsAdapter: NotificationsAdapter

    private val allNotifications = listOf<UserNotification>()

    private lateinit var backButton: Button

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_notifications, container, false)

        recyclerView = rootView.findViewById(R.id.recycler_view_NotificationsFragment)
        layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        // The grouped list is built once, each time the view is created, from the shared
        // userNotifications list.
        val items = transformNotifications(userNotifications)

        Log.d("NotificationsFragment", "items are ${items.size}, items are $items")

        // Casting context assumes the host is a FragmentActivity. Any other host throws
        // ClassCastException here and in the back button listener.
        notificationsAdapter = NotificationsAdapter(items, context as FragmentActivity)
        recyclerView.adapter = notificationsAdapter

        backButton = rootView.findViewById(R.id.back_button_NotificationsFragment)
        backButton.setOnClickListener {
            (context as FragmentActivity).let {
                val fragmentManager = it.supportFragmentManager
                // With entries on the back stack, the previous screen comes back. Otherwise this
                // fragment is the root, so the whole activity is closed.
                if (fragmentManager.backStackEntryCount > 0) {
                    fragmentManager.popBackStack()
                } else {
                    it.finish()
                }
            }
        }
        return rootView
    }

    companion object {
        /**
         * The flag goes into arguments so onDestroyView can read it even after the fragment is
         * recreated.
         */
        fun newInstance(shouldShowBottomBar: Boolean) : NotificationsFragment {
            val args = Bundle().apply {
                putBoolean("shouldShowBottomBar", shouldShowBottomBar)
            }
            return NotificationsFragment().apply { arguments = args }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // If arguments are absent, the flag is false and the bar is hidden. This runs as the view
        // is torn down, so it sets the bar's state for the screen shown next.
        val shouldShowBottomBar = arguments?.getBoolean("shouldShowBottomBar") ?: false
        val bottomNav = requireActivity().findViewById<BottomNavigationView>(R.id.nav_view)
        bottomNav.visibility = if (shouldShowBottomBar) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    fun isNotificationNew(notification: UserNotification): Boolean {
        // 60 * 60 * 1000 = 3,600,000 ms, or one hour. A notification exactly one hour old is not
        // new, because the comparison is strict.
        return  notification.timestamp > System.currentTimeMillis() - (60 * 60 * 1000)
    }

    fun isNotificationFromLast24Hours(notification: UserNotification): Boolean {
        // "Today" is a rolling 24-hour window in the system zone, not the calendar day. At 09:00,
        // a notification from 10:00 yesterday still counts.
        return notification.timestamp > LocalDateTime.now()
            .minusHours(24)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }

    fun isNotificationFromThisWeek(notification: UserNotification): Boolean {
        // with(DayOfWeek.MONDAY) moves to the Monday of the current Monday-to-Sunday week. On a
        // Wednesday or a Sunday, the cutoff is that week's Monday at 00:00 local time.
        return notification.timestamp > LocalDateTime.now()
            .with(DayOfWeek.MONDAY)
            .withHour(0)
            .withMinute(0)
            .withSecond(0)
            .withNano(0)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }

    fun isNotificationFromThisMonth(notification: UserNotification): Boolean {
        // The cutoff is midnight local time on the 1st of the current month.
        return notification.timestamp > LocalDateTime.now()
            .withDayOfMonth(1)
            .withHour(0)
            .withMinute(0)
            .withSecond(0)
            .withNano(0)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
    }

    fun isNotificationEarlier(notification: UserNotification): Boolean {
        // Anything from before the start of the current month counts as earlier.
        return !isNotificationFromThisMonth(notification)
    }

    /**
     * The notifications pass through the buckets in order, and each stage drops what it has
     * already placed. Each notification therefore lands only in the first section it matches, and
     * input order is kept within a section. Empty sections get no header, and empty input returns
     * an empty list.
     */
    private fun transformNotifications(notifications: ArrayList<UserNotification>): ArrayList<NotificationItem> {
        val items = ArrayList<NotificationItem>()
        var remainingNotifications: List<UserNotification> = notifications

        // Today
        val todayNotifications = remainingNotifications.filterNotNull().filter { isNotificationFromLast24Hours(it) }
        if (todayNotifications.isNotEmpty()) {
            items.add(NotificationItem.SectionHeader(NotificationSection.TODAY.resId))
            items.addAll(todayNotifications.map { NotificationItem.TodayNotification(it) })
            // Removal is needed because the 24-hour window overlaps the week and month windows.
            // Without it, the same notification would appear again under This Week or This Month.
            remainingNotifications = ArrayList(remainingNotifications - todayNotifications.toSet())
        }

        // This Week
        val thisWeekNotifications = remainingNotifications.filter { isNotificationFromThisWeek(it) }
        if (thisWeekNotifications.isNotEmpty()) {
            items.add(NotificationItem.SectionHeader(NotificationSection.THIS_WEEK.resId))
            items.addAll(thisWeekNotifications.map { NotificationItem.ThisWeekNotification(it) })
            remainingNotifications = ArrayList(remainingNotifications - thisWeekNotifications.toSet())
        }

        // This Month
        val thisMonthNotifications = remainingNotifications.filter { isNotificationFromThisMonth(it) }
        if (thisMonthNotifications.isNotEmpty()) {
            items.add(NotificationItem.SectionHeader(NotificationSection.THIS_MONTH.resId))
            items.addAll(thisMonthNotifications.map { NotificationItem.ThisMonthNotification(it) })
            remainingNotifications = ArrayList(remainingNotifications - thisMonthNotifications.toSet())
        }

        // Earlier
        val earlierNotifications = remainingNotifications.filter { isNotificationEarlier(it) }
        if (earlierNotifications.isNotEmpty()) {
            items.add(NotificationItem.SectionHeader(NotificationSection.EARLIER.resId))
            items.addAll(earlierNotifications.map { NotificationItem.EarlierNotification(it) })
        }

        return items
    }
}
