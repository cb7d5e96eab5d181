/*
 * Names the two layouts that BarChartView can draw its bars in.
 */
package app.lorronex.bethere.charts

enum class BarChartOrientation {
    VERTICAL,
    HORIZONTAL
}
