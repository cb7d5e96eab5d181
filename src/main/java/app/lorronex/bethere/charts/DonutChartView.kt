package app.lorronex.bethere.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Full pie wedges are drawn first, then a solid circle is painted over the centre to make the
 * ring.
 */
class DonutChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // Data to be visualized
    var data: List<ChartData> = listOf()
        set(value) {
            field = value
            // Only reassigning the list redraws. Changes to the old list stay hidden until the
            // next draw.
            invalidate()
        }

    var showPercentageLabels = false

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (data.isEmpty()) return

        val total = data.sumOf { it.value.toDouble() }
        // Skipping here keeps the segment division below from dividing by zero.
        if (total <= 0) return

        val centerX = width / 2f
        val centerY = height / 2f
        val labelTextSize = 13f * resources.displayMetrics.scaledDensity
        // With labels on, the ring shrinks so the widest label still fits inside the view.
        val labelMargin = if (showPercentageLabels) 24f + Paint().apply { textSize = labelTextSize }.measureText("100%") else 0f
        val outerRadius = min(centerX, centerY) - 10f - labelMargin
        // Example: an outer radius of 190 gives a 114 px hole and a 76 px ring.
        val innerRadius = outerRadius * 0.6f // Donut inner radius

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
        }

        // Canvas angles run clockwise from 3 o'clock.
        var startAngle = -90f // Starting at top (12 o'clock position)

        // Draw each segment of the donut
        for (segment in data) {
            // Example: a value of 25 out of a total of 100 sweeps 90 degrees.
            val sweepAngle = (segment.value / total * 360f).toFloat()
            paint.color = segment.color

            canvas.drawArc(
                centerX - outerRadius,
                centerY - outerRadius,
                centerX + outerRadius,
                centerY + outerRadius,
                startAngle,
                sweepAngle,
                true,
                paint
            )

            // Draw percentage label for the segment
            if(showPercentageLabels) {
                // The label goes at the wedge's middle angle, 24 px outside the ring, with its
                // text baseline starting at that point.
                val midAngle = Math.toRadians(startAngle + segment.value / total * 360f / 2)
                val labelRadius = outerRadius + 24
                val labelX = (centerX + labelRadius * cos(midAngle)).toFloat()
                val labelY = (centerY + labelRadius * sin(midAngle)).toFloat()

                // The next segment's color assignment restores the fill color.
                paint.color = Color.WHITE
                paint.textSize =
                    13f * resources.displayMetrics.scaledDensity // Scale text size based on screen density
                val percentage = String.format(
                    "%.0f%%",
                    (segment.value / total * 100)
                ) // Format to 0 decimal places
                canvas.drawText(percentage, labelX, labelY, paint)
            }

            // Move to the next segment
            startAngle += sweepAngle
        }

        // Draw inner circle (donut center)
        paint.color = Color.parseColor("#2D2D2D")
        // This is drawn last so it covers the wedge centres. Its fixed color must match the
        // surrounding background.
        canvas.drawCircle(centerX, centerY, innerRadius, paint)
    }

}
