/*
 * Holds request code 20 and a helper that builds a rounded rectangle with a fill and a border,
 * converting dp sizes to pixels by screen density.
 */
package app.lorronex.bethere.activities.createevent

import android.content.Context
import android.graphics.drawable.GradientDrawable

const val RequestCodeCreateEventActivityTagActivity: Int = 20 // Request code for the intent

fun createDrawableWithBorder(
    context: Context,
    backgroundColor: Int,
    borderColor: Int,
    borderWidthDp: Int,
    cornerRadiusDp: Int
): GradientDrawable {
    val density = context.resources.displayMetrics.density
    val drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = cornerRadiusDp * density  // Converting dp to px
        setColor(backgroundColor)
        // The stroke width is truncated to whole pixels, so 1 dp at density 2.625 becomes 2 px.
        setStroke((borderWidthDp * density).toInt(), borderColor)  // Converting dp to px
    }

    return drawable
}
