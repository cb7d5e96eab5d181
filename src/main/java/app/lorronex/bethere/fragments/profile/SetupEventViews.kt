/*
 * Configures event views by running the count, adapter and upcoming-event setup steps in order.
 */
package app.lorronex.bethere.fragments.profile

fun ProfileFragment.setupEventViews() {
    setupNumberEvents()
    setupAdapters()
    setupUpcomingEvents()
}
