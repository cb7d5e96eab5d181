/*
 * Four time buckets, declared from most recent (TODAY) to oldest (EARLIER).
 */
package app.lorronex.bethere.model

enum class TimeCategory {
    TODAY, THIS_WEEK, THIS_MONTH, EARLIER
}
