/*
 * Sorts posts into two kinds: past ones and upcoming ones.
 */
package app.lorronex.bethere.fragments.profile.old

enum class PostType {
    Past,
    Upcoming
}
