/*
 * Scrolls the carousel to the boxed index; does nothing without layoutManager.
 */
package app.lorronex.bethere.fragments.map

import kotlin.jvm.internal.Ref

suspend fun MapFragment.scrollToEventPosition(eventPosition: Ref.IntRef) {
    layoutManager?.scrollToPosition(eventPosition.element)
}
