package app.lorronex.bethere.activities.createevent.business

import android.graphics.Canvas
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import androidx.recyclerview.widget.RecyclerView
import app.lorronex.bethere.utils.dpToPixels

/**
 * Clips the list it decorates to a rectangle with corners of radiusDp, so the first and last rows
 * follow the rounded shape.
 */
class RoundCornerItemDecoration(private val radiusDp: Int) : RecyclerView.ItemDecoration() {

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (!parent.clipToOutline) {
            parent.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, dpToPixels(radiusDp.toFloat()).toFloat())
                }
            }
            parent.clipToOutline = true
        }
    }
}
