/*
 * Formats one byte as two lowercase hex digits, e.g. 10 gives "0a".
 */
package app.lorronex.bethere.fragments.ticket

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return "%02x".format(value)
    }
}
