/*
 * Lists the notification sections, each paired with the string resource id shown as its header
 * title, in declaration order.
 */
package app.lorronex.bethere.fragments

import app.lorronex.bethere.R

enum class NotificationSection(val resId: Int) {
    NEW_NOTIFICATIONS(R.string.notifications_newSection),
    TODAY(R.string.notifications_todaySection),
    THIS_WEEK(R.string.notifications_thisWeekSection),
    THIS_MONTH(R.string.notifications_thisMonthSection),
    EARLIER(R.string.notifications_earlierSection),
}
