package com.dorletec.generator

import app.core.StagedFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Reader
import java.security.MessageDigest
import java.util.zip.CRC32

/**
 * Stream and byte helpers: bounded copies and reads, windowed text scanning,
 * case-insensitive byte search and digesting.
 */
object StreamUtils {

    private const val BUFFER_BYTES = 64 * 1024

    /** Byte count and CRC-32 of a [copyLimited] copy. */
    data class Copied(val size: Long, val crc: Long)

    /** Thrown when an input is larger than its byte cap. */
    class SizeLimitException(val limitBytes: Long) :
        java.io.IOException("Input is larger than $limitBytes bytes")

    /**
     * Does [bytes] (the first [length], default all, entries) contain [needle],
     * ASCII case-insensitively?
     *
     * The needle must be ASCII; only ASCII letters are folded to lower case.
     */
    fun containsBytesIgnoreCase(bytes: ByteArray, needle: String, length: Int = bytes.size): Boolean {
        /**
         * Bytes are compared as 0..255, so a non-ASCII needle char could never be folded
         * consistently.
         */
        require(needle.all { it.code < 0x80 }) { "needle must be ASCII" }
        val n = needle.length
        val len = minOf(length, bytes.size)
        /**
         * An empty needle matches even an empty array, so this check must come before the length
         * check.
         */
        if (n == 0) return true
        if (len < n) return false
        /**
         * The needle is lowered once. For example, "PK" becomes 'p','k' and matches bytes "pk",
         * "Pk" or "PK".
         */
        val pat = IntArray(n) { toLowerAscii(needle[it].code) }
        for (i in 0..len - n) {
            var j = 0
            while (j < n && toLowerAscii(bytes[i + j].toInt() and 0xFF) == pat[j]) j++
            if (j == n) return true
        }
        return false
    }

    fun toLowerAscii(c: Int) = if (c in 0x41..0x5A) c + 0x20 else c

    /**
     * Reads [reader] in windows of [windowChars] chars, handing each window to
     * [action]. Each window after the first starts with the last [overlapChars]
     * chars of the one before, so a token that straddles a window edge is seen
     * whole in one window. A final partial window is handed over only if it
     * holds chars not already passed on. One buffer is reused throughout.
     */
    fun readInWindows(
        reader: Reader,
        windowChars: Int,
        overlapChars: Int,
        action: (window: String) -> Unit
    ) {
        // Overlap must stay below the window size, otherwise no window would take in new chars.
        require(windowChars > 0 && overlapChars in 0 until windowChars) {
            "bad window $windowChars/$overlapChars"
        }
        val buf = CharArray(windowChars)
        var carried = 0
        var scannedOnce = false
        while (true) {
            // The reader may return fewer chars than asked for, so the loop keeps filling the same
            // window until it is full or the input ends.
            val n = reader.read(buf, carried, windowChars - carried)
            if (n < 0) break
            carried += n
            if (carried < windowChars) continue // buffer only partially filled
            action(String(buf, 0, carried))
            scannedOnce = true
            // Example: window 10, overlap 3, so chars 7..9 move to 0..2.
            System.arraycopy(buf, windowChars - overlapChars, buf, 0, overlapChars)
            carried = overlapChars
        }
        // Empty input calls action never. After a full window, a tail of only the carried overlap
        // was already seen.
        if (carried > (if (scannedOnce) overlapChars else 0)) {
            action(String(buf, 0, carried))
        }
    }

    /** True when the entry path is, or lies inside, a node_modules directory
     *  (case-insensitive, either slash style). */
    fun isNodeModulesPath(entryName: String): Boolean {
        val normalized = entryName.replace('\\', '/')
        // The trailing slash is required, so a bare "node_modules" or "x_node_modules/" does not
        // match.
        val needle = "node_modules/"
        return normalized.startsWith(needle, ignoreCase = true) ||
            normalized.contains("/$needle", ignoreCase = true)
    }

    /** Copies [input] to [output] with a running CRC-32, throwing
     *  [SizeLimitException] once more than [maxBytes] bytes are read. */
    fun copyLimited(input: InputStream, output: OutputStream, maxBytes: Long): Copied {
        require(maxBytes >= 0) { "cap out of range: $maxBytes" }
        val crc = CRC32()
        var total = 0L
        val buffer = ByteArray(BUFFER_BYTES)
        while (true) {
            // Asks for at most one byte past the cap. For example, with cap 100 the 101st byte
            // throws before it is written, so output holds no more than maxBytes.
            val n = input.read(buffer, 0, minOf(buffer.size.toLong(), 1 + maxBytes - total).toInt())
            if (n < 0) break
            total += n.toLong()
            if (total > maxBytes) throw SizeLimitException(maxBytes)
            crc.update(buffer, 0, n)
            output.write(buffer, 0, n)
        }
        return Copied(total, crc.value)
    }

    /** Reads all of [input] into memory, throwing [SizeLimitException] once
     *  more than [maxBytes] bytes are read. */
    fun readLimited(input: InputStream, maxBytes: Long): ByteArray {
        require(maxBytes in 0L..2_147_483_631L) { "cap out of range: $maxBytes" }
        // Starts small (cap 0 gives 32) and grows as data arrives.
        val out = ByteArrayOutputStream(minOf(maxBytes, BUFFER_BYTES.toLong()).toInt().coerceAtLeast(32))
        var total = 0L
        val buffer = ByteArray(BUFFER_BYTES)
        while (true) {
            val n = input.read(buffer, 0, minOf(BUFFER_BYTES.toLong(), 1 + maxBytes - total).toInt())
            if (n < 0) break
            total += n.toLong()
            if (total > maxBytes) throw SizeLimitException(maxBytes)
            out.write(buffer, 0, n)
        }
        return out.toByteArray()
    }

    /** Copies [input] into [dest] under [maxBytes], deleting [dest] if
     *  opening, copying or closing fails, so no partial file is left. */
    fun copyToFile(
        input: InputStream,
        dest: java.io.File,
        maxBytes: Long
    ): StagedFile {
        val r = try {
            // A failure on close also counts, and it triggers the delete.
            dest.outputStream().use { copyLimited(input, it, maxBytes) }
        } catch (e: Exception) {
            dest.delete()
            throw e
        }
        return StagedFile(dest, r.size, r.crc)
    }

    /**
     * Feeds all of [input] into [md] and returns the number of bytes fed.
     */
    fun digestStream(md: MessageDigest, input: InputStream): Long {
        val buffer = ByteArray(BUFFER_BYTES)
        var total = 0L
        while (true) {
            // No cap here, and input is left open.
            val n = input.read(buffer)
            if (n < 0) break
            md.update(buffer, 0, n)
            total += n
        }
        return total
    }

}
