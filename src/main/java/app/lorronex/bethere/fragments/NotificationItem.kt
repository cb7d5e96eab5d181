/*
 * Row types for the notifications list: a header that carries a string resource id, and five
 * wrappers around a UserNotification that differ only in which section they were sorted into.
 */
package app.lorronex.bethere.fragments

import app.lorronex.bethere.model.UserNotification

sealed class NotificationItem {
    data class SectionHeader(val titleResId: Int): NotificationItem()
    data class NewNotification(val notification: UserNotification): NotificationItem()
    data class TodayNotification(val notification: UserNotification): NotificationItem()
    data class ThisWeekNotification(val notification: UserNotification): NotificationItem()
    data class ThisMonthNotification(val notification: UserNotification): NotificationItem()
    data class EarlierNotification(val notification: UserNotification): NotificationItem()
}
