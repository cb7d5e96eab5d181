/*
 * Builds, entirely in code, a vertical popup that shows a warning icon, a bold title, a message
 * and a close button, with the text taken from string resources. The child views are created as
 * fields, then added in the init block, which sets their top-to-bottom order. Tapping the button
 * hides the popup and then tells the delegate, if one is set.
 */
package app.lorronex.bethere.fragments.ticket

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.lorronex.bethere.R
import app.lorronex.bethere.utils.dpToPixels

/// The view that is displayed when an invalid ticket is scanned.
class InvalidTicketPopupView(context: Context) : LinearLayout(context) {

    /**
     * When this is null, tapping close only hides the view and nothing else is notified.
     */
    var invalidTicketPopupViewDelegate: InvalidTicketPopupViewDelegate? = null

    /// The image that indicates a warning.
    private val warningImageView = ImageView(context).apply {
        setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_warning))
        // These sizes are raw pixels, whereas the margins go through dpToPixels.
        layoutParams = LayoutParams(100, 100).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dpToPixels(32f)
        }
    }

    /// Title label.
    private val titleLabel = TextView(context).apply {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPixels(32f)
            marginStart = dpToPixels(16f)
            marginEnd = dpToPixels(16f)
        }
        typeface = Typeface.DEFAULT_BOLD
        textSize = 24f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        text = context.getString(R.string.scanTicketController_invalidTicket_title)
    }

    /// Message label.
    private val messageLabel = TextView(context).apply {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dpToPixels(16f)
            marginStart = dpToPixels(24f)
            marginEnd = dpToPixels(24f)
        }
        textSize = 18f
        setTextColor(Color.WHITE)
        text = context.getString(R.string.scanTicketController_invalidTicket_message)
    }

    /// Spacer.
    private val spacerView = View(context).apply {
        // A zero height with weight 1 gives this spacer whatever vertical space the other children
        // leave, which pushes the button toward the bottom.
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0).apply {
            weight = 1f
        }
    }

    /// Close button.
    private val closeButton = Button(context).apply {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPixels(48f)).apply {
            marginStart = dpToPixels(16f)
            marginEnd = dpToPixels(16f)
            bottomMargin = dpToPixels(24f)
        }
        text = context.getString(R.string.close)
        // If the drawable lookup returns null, the button keeps its default background.
        ContextCompat.getDrawable(context, R.drawable.rounded_yellow)?.let { background = it }
        setOnClickListener { hidePopup() }
        isAllCaps = false
        typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Children are stacked in the order they are added here.
     */
    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        ContextCompat.getDrawable(context, R.drawable.rounded_dark_gray2d_gray_border)?.let { background = it }
        addView(warningImageView)
        addView(titleLabel)
        addView(messageLabel)
        addView(spacerView)
        addView(closeButton)
    }

    /// Hide the popup.
    private fun hidePopup() {
        // GONE takes the popup out of layout, and it is set before the delegate call, so the
        // delegate sees the popup already hidden.
        visibility = GONE
        invalidTicketPopupViewDelegate?.closeInvalidTicketPopup()
    }

}
