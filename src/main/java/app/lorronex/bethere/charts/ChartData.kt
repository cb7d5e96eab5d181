package app.lorronex.bethere.charts

// Data class to hold chart data
data class ChartData(
    val value: Float,    // Value for the pie slice
    val color: Int,      // Color for the slice
    val label: String    // Label for the slice
)
