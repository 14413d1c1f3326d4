/*
 * Encodes ARGB pixels as an 8-bit RGB PNG without alpha, and parses width, height and color type
 * from PNG bytes. encode writes the signature, IHDR, one IDAT of filtered and deflated rows, and
 * then IEND, passing each chunk through writeChunk. Each row's filter is chosen by scoring all
 * five filter types.
 */
package app.core

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import kotlin.math.abs

internal object PngEncoder {

    private val SIGNATURE = byteArrayOf(
        0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
    )

    fun encode(width: Int, height: Int, argb: IntArray, level: Int = 6): ByteArray {
        // Pixels past width*height are ignored, and a short array or a nonpositive size throws
        // IllegalArgumentException.
        require(width > 0 && height > 0 && argb.size >= width * height)

        val out = ByteArrayOutputStream(width * height)
        val stream = DataOutputStream(out)
        stream.write(SIGNATURE)

        val ihdr = ByteArrayOutputStream()
        with(DataOutputStream(ihdr)) {
            writeInt(width)
            writeInt(height)
            // Bit depth 8 and color type 2 (RGB), followed by compression, filter and interlace
            // methods 0.
            writeByte(8)
            writeByte(2)
            writeByte(0)
            writeByte(0)
            writeByte(0)
        }

        writeChunk(stream, "IHDR", ihdr.toByteArray())

        val rowBytes = width * 3
        val compressed = ByteArrayOutputStream(width * height)
        val deflater = Deflater(level)

        DeflaterOutputStream(compressed, deflater, 65536).use { idat ->
            var prevRow = ByteArray(rowBytes)
            val cur = ByteArray(rowBytes)
            val filtered = Array(5) { ByteArray(rowBytes) }

            for (y in 0 until height) {
                val base = y * width
                var p = 0
                for (x in 0 until width) {
                    val c = argb[base + x]
                    // The alpha in the top byte is dropped, and toByte keeps only the low 8 bits
                    // of each shift.
                    cur[p++] = (c shr 16).toByte()
                    cur[p++] = (c shr 8).toByte()
                    cur[p++] = c.toByte()
                }

                var bestType = 0
                var bestSum = Long.MAX_VALUE

                // Each row uses the filter whose output has the smallest sum of absolute values.
                for (ftype in 0..4) {
                    val row = filtered[ftype]
                    var sum = 0L
                    for (i in 0 until rowBytes) {
                        // a, b and c are the left, up and up-left bytes of the same channel, three
                        // bytes apart, and each is 0 when it falls outside the row.
                        val a = if (i >= 3) (cur[i - 3].toInt() and 0xFF) else 0
                        val b = prevRow[i].toInt() and 0xFF
                        val c = if (i >= 3) (prevRow[i - 3].toInt() and 0xFF) else 0
                        val x = cur[i].toInt() and 0xFF
                        val v = when (ftype) {
                            0 -> x
                            1 -> (x - a) and 0xFF
                            2 -> (x - b) and 0xFF
                            3 -> (x - ((a + b) ushr 1)) and 0xFF
                            else -> (x - paethPredictor(a, b, c)) and 0xFF
                        }
                        row[i] = v.toByte()
                        // Reads the byte as a signed magnitude, so v=250 counts as 6 and small
                        // negative differences score low.
                        val abs = if (v < 128) v else 256 - v
                        sum += abs
                    }
                    if (sum < bestSum) {
                        bestSum = sum
                        bestType = ftype
                    }
                }

                idat.write(bestType)
                idat.write(filtered[bestType])
                // Copied because cur is refilled for the next row.
                prevRow = cur.copyOf()
            }
        }

        // The stream's close does not end a Deflater that was passed in, so it is ended here.
        deflater.end()
        val data = compressed.toByteArray()
        writeChunk(stream, "IDAT", data)
        writeChunk(stream, "IEND", ByteArray(0))
        stream.flush()
        return out.toByteArray()
    }

    fun paethPredictor(a: Int, b: Int, c: Int): Int {
        // Returns whichever of a, b and c is nearest to a+b-c, with ties going to a and then b.
        // For example, a=10, b=20, c=15 gives p=15 and distances 5, 5 and 0, so c is returned.
        val p = a + b - c
        val pa = abs(p - a)
        val pb = abs(p - b)
        val pc = abs(p - c)
        return when {
            pa <= pb && pa <= pc -> a
            pb <= pc -> b
            else -> c
        }
    }

    fun writeChunk(out: DataOutputStream, type: String, data: ByteArray) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        out.writeInt(data.size)
        out.write(typeBytes)
        out.write(data)
        val crc = CRC32()
        crc.update(typeBytes)
        crc.update(data)
        // The CRC covers the type and the data but not the length.
        out.writeInt(crc.value.toInt())
    }

    fun parseHeader(bytes: ByteArray): Triple<Int, Int, Int>? {
        // Width, height and color type sit at offsets 16, 20 and 25, after the 8-byte signature,
        // the 4-byte length and the IHDR type.
        if (bytes.size < 26 || bytes[1] != 0x50.toByte() || bytes[2] != 0x4E.toByte()) return null
        val w = readInt(bytes, 16)
        val h = readInt(bytes, 20)
        val colorType = bytes[25].toInt() and 0xFF
        return Triple(w, h, colorType)
    }

    @JvmStatic
    fun readInt(bs: ByteArray, i: Int): Int {
        return ((bs[i].toInt() and 0xFF) shl 24) or
            ((bs[i + 1].toInt() and 0xFF) shl 16) or
            ((bs[i + 2].toInt() and 0xFF) shl 8) or
            (bs[i + 3].toInt() and 0xFF)
    }

    /**
     * PNG color types 4 and 6 carry alpha, while encode writes only type 2.
     */
    fun hasAlpha(type: Int): Boolean = type == 4 || type == 6
}
