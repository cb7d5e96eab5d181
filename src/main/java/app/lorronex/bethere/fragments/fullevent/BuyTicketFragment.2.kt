package app.lorronex.bethere.fragments.fullevent

/**
 * Top-level, so one flag is shared across the whole process rather than held per fragment
 * instance.
 */
var isBuyTicketClicked = false

// Groups the digits in threes with dots and puts the last character after a dash.
fun formatRut(rut: String): String {

    val vrut = rut.dropLast(1)
    // An empty string throws NoSuchElementException here; a single character gives just "-" plus
    // that character.
    val vdv = rut.last()
    val stringReversed = vrut.reversed()
    val builder = StringBuilder()
    for ((i, element) in stringReversed.withIndex()) {
        if (i % 3 == 0 && i != 0)
            builder.append(".")
        builder.append(element)
    }
    // Dots are counted from the right, so "123456789" becomes "12.345.678-9".
    builder.reverse()
    return builder.append("-$vdv").toString()
}
