/*
 * Draws a bar chart as a LinearLayout whose children are rebuilt each time data is assigned and
 * then placed by hand after the normal layout pass. The data setter filters entries through
 * dataOrder and maxBars, and for each entry it creates a range label, a value label and a bar,
 * kept in three lists that share the same index. onLayout lets LinearLayout place the children
 * first, then moves them into vertical columns or horizontal rows scaled to the largest value.
 * dataOrder must be set before data, because the setter reads it.
 */
package app.lorronex.bethere.charts

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * maxBars caps how many entries are shown, and barColors colors bars by position; bars past its
 * size fall back to one fixed color.
 */
class BarChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    private val maxBars: Int = 7,
    private val barColors: List<Int> = listOf(),
    private val orientation: BarChartOrientation = BarChartOrientation.VERTICAL
) : LinearLayout(context, attrs, defStyleAttr) {

    private val verticalBarWidth = 48f
    private val horizontalBarHeight = 48f

    /**
     * The three lists are index-aligned, so entry i of each belongs to the same key, and both
     * layout methods depend on this.
     */
    private val rangeLabels = mutableListOf<TextView>()
    private val valueLabels = mutableListOf<TextView>()
    private val barViews = mutableListOf<View>()

    init {
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
        setOrientation(if (orientation == BarChartOrientation.VERTICAL) VERTICAL else HORIZONTAL)
    }

    var data: Map<String, Int> = mapOf()
        set(value) {
            field = value
            removeAllViews()
            rangeLabels.clear()
            valueLabels.clear()
            barViews.clear()

            // Preserve the dataOrder while applying the maxBars limit
            val orderedData = dataOrder
                .mapNotNull { key -> value[key]?.let { key to it } }
                .take(maxBars)

            for ((range, value) in orderedData) {
                val rangeLabel = TextView(context).apply {
                    text = range
                    setTextColor(android.graphics.Color.WHITE)
                    textSize = 12f
                    typeface = Typeface.DEFAULT_BOLD
                }
                rangeLabels.add(rangeLabel)
                addView(rangeLabel)

                val valueLabel = TextView(context).apply {
                    text = value.toString()
                    setTextColor(android.graphics.Color.WHITE)
                    textSize = 13f
                    setTypeface(typeface, Typeface.BOLD)
                }
                valueLabels.add(valueLabel)
                addView(valueLabel)

                val barView = View(context)
                barViews.add(barView)
                addView(barView)
            }

            // A horizontal chart sizes its own height from the bar count by writing into
            // layoutParams, which must already exist; requestLayout below applies the change.
            if (orientation == BarChartOrientation.HORIZONTAL) {
                adjustHeightForHorizontalBars()
            }

            requestLayout()
        }

    /**
     * Sets the display order; keys missing here are never shown, and changing this alone does not
     * rebuild the views.
     */
    var dataOrder: List<String> = emptyList()
    private fun adjustHeightForHorizontalBars() {
        val totalHeight = requiredHeightForHorizontalBars()
        val params = layoutParams
        params.height = totalHeight.toInt()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        when (orientation) {
            BarChartOrientation.VERTICAL -> layoutForVerticalBars()
            BarChartOrientation.HORIZONTAL -> layoutForHorizontalBars()
        }
    }

    private fun layoutForVerticalBars() {
        // Scaling uses the largest value in all of data, including keys dropped by dataOrder or
        // maxBars; an empty map skips layout.
        val maxValue = data.values.maxOrNull() ?: return
        val orderedData = dataOrder
            .mapNotNull { key -> data[key]?.let { key to it } }
            .take(maxBars)
        // Bars share the width with 16 px gaps between them: 1000 px and 7 bars give (1000 - 96) /
        // 7 ≈ 129 px each.
        val barWidth = (width - (orderedData.size - 1) * 16f) / orderedData.size
        // Reserves 68 px for value labels, 54 px for range labels and a 10 px gap, so a 500 px
        // tall view leaves 368 px for bars.
        val availableHeight = height - 68 - 54 - 10 // Leave space for labels and value labels

        var x = 0f
        for ((index, pair) in orderedData.withIndex()) {
            val (range, value) = pair
            val normalizedHeight = (value / maxValue.toFloat()) * availableHeight
            // Bars are bottom-aligned: with 368 px available, a value equal to the maximum gets
            // top 78 and bottom 446, where the range labels begin.
            val top = availableHeight - normalizedHeight + 68 + 10

            val barView = barViews[index]
            barView.layout(x.toInt(), top.toInt(), (x + barWidth).toInt(), (top + normalizedHeight).toInt())

            // Apply custom color
            if (index < barColors.size) {
                barView.setBackgroundColor(barColors[index])
            } else {
                barView.setBackgroundColor(Color.parseColor("#FF6347"))
            }

            // Position range labels below the chart
            val rangeLabel = rangeLabels[index]
            rangeLabel.layout(x.toInt(), (height - 54).toInt(), (x + barWidth).toInt(), height)
            // Replaces the bold face set at creation, so vertical range labels draw in the regular
            // face.
            rangeLabel.typeface = Typeface.DEFAULT

            // Position value labels above each bar
            val valueLabel = valueLabels[index]
            // Value labels fill the 68 px band ending 10 px above the bar's top.
            valueLabel.layout(x.toInt(), (top - 68 - 10).toInt(), (x + barWidth).toInt(), (top - 10).toInt())

            // The first column keeps the default label gravity, and every later column centers its
            // labels.
            if (index != 0) {
                rangeLabel.gravity = Gravity.CENTER
                valueLabel.gravity = Gravity.CENTER
            }

            x += barWidth + 16f
        }
    }

    private fun layoutForHorizontalBars() {
        val maxValue = data.values.maxOrNull() ?: return
        val labelHeight = horizontalBarHeight
        val labelSpacing = 8
        // The first bar starts at y = 56, leaving room for its range label above it; each later
        // row moves down 132 px.
        var y = labelHeight + labelSpacing
        val orderedData = dataOrder
            .mapNotNull { key -> data[key]?.let { key to it } }
            .take(maxBars)

        for ((index, pair) in orderedData.withIndex()) {
            val (range, value) = pair

            // Skip rendering if the value is exactly 0
            if (value == 0) {
                barViews[index].visibility = GONE
                rangeLabels[index].visibility = GONE
                valueLabels[index].visibility = GONE
                continue
            }

            // Calculate bar width proportional to its value
            val barWidth = (value.toFloat() / maxValue) * (width - 64)

            val barView = barViews[index]
            // Width is value / max times (width - 64): with width 700, max 10 and value 5, the bar
            // is 318 px.
            barView.layout(0, y.toInt(), barWidth.toInt(), (y + horizontalBarHeight).toInt())

            // Create a GradientDrawable with rounded corners only on the right
            val radius = horizontalBarHeight / 2
            // cornerRadii takes an x and y radius for each corner, clockwise from top-left; half
            // the 48 px height rounds the right end into a semicircle.
            val drawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                if (index < barColors.size) {
                    setColor(barColors[index])
                } else {
                    setColor(Color.parseColor("#FF6347"))
                }
                // rounding corners
                cornerRadii = floatArrayOf(
                    0f, 0f,             // top-left
                    radius, radius,     // top-right
                    radius, radius,     // bottom-right
                    0f, 0f              // bottom-left
                )
            }
            barView.background = drawable

            val rangeLabel = rangeLabels[index]
            rangeLabel.text = range
            // The range label starts 56 px above the bar's top and is as wide as its text plus 16
            // px.
            rangeLabel.layout(0, (y - labelHeight).toInt() - labelSpacing, rangeLabel.paint.measureText(rangeLabel.text.toString()).toInt() + 16, (y + labelHeight * 2).toInt())

            val valueLabel = valueLabels[index]
            valueLabel.text = value.toString()
            // The value label is a 64 px box starting 16 px past the bar's right end.
            valueLabel.layout((barWidth + 16).toInt(), y.toInt(), (barWidth + 16 + 64).toInt(), (y + horizontalBarHeight).toInt())

            y += horizontalBarHeight + 84f
        }
    }

    private fun requiredHeightForHorizontalBars(): Float {
        // Counts the dataOrder keys present in data, zero values included, capped at maxBars.
        val totalBars = dataOrder
            .mapNotNull { data[it] }
            .take(maxBars)
            .size
        val labelSpacing = 8f
        // Example: 3 bars give 48 + 8 + 2*132 + 48 = 368 px.
        if (totalBars == 0) return 0f
        return horizontalBarHeight + labelSpacing + (totalBars - 1) * (horizontalBarHeight + 84f) + horizontalBarHeight
    }
}
