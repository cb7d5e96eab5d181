/*
 * A single shared callback that takes a string list and ignores it.
 */
package app.lorronex.bethere.fragments.map

/**
 * No-op ArrayList<String> consumer.
 */
object IgnoreStringListCallback : (ArrayList<String>) -> Unit {
    override fun invoke(list: ArrayList<String>) {
        // no-op
    }
}
