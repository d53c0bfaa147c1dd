package tw.com.eltador.remote.widget

import kotlin.math.ceil

/**
 * Masking with 0xFF stops sign extension, so -1 becomes "FF" rather than "FFFFFFFF".
 */
val ByteArray.asHexUpper: String @JvmName("toHexUpper") get() = joinToString(separator = "") { eachByte -> "%02X".format(eachByte.toInt() and 0xFF) }

/**
 * Splits source into chunkSize pieces, with the last piece holding the rest. For example, 10 bytes
 * with chunkSize 4 give 3 rows of 4, 4 and 2 bytes. An empty source gives no rows.
 */
fun chunk(source: ByteArray, chunkSize: Int): Array<ByteArray> {
    val rows = ceil(source.size / chunkSize.toDouble()).toInt()
    // There are only 2 cases to alloc the ByteArray
    // One is the last element of array with the shorter length
    // The other is another elements with same length
    val chunkData = Array(rows) { index ->
        if (index == ceil(source.size / chunkSize.toDouble()).toInt() - 1) {
            ByteArray(size = source.size - index * chunkSize)
        }
        else {
            ByteArray(size = chunkSize)
        }
    }
    var offset = 0
    for (aSub in 0 until rows) {
        // This is the last row, so only the bytes that remain are copied.
        if (offset + chunkSize >= source.size) {
            System.arraycopy(source, offset, chunkData[aSub], 0, source.size - offset)
            offset +=  source.size - offset
        } else {
            System.arraycopy(source, offset, chunkData[aSub], 0, chunkSize)
            offset += chunkSize
        }
    }

    return chunkData
}
