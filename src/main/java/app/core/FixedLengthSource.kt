/*
 * Wraps an okio Source so that a stream ending before expectedSize bytes, or running past it,
 * throws IOException. When truncate is set, each read is capped at the bytes still owed, and the
 * source returns -1 once exactly expectedSize bytes have arrived.
 */
package app.core

import java.io.IOException
import okio.Buffer
import okio.ForwardingSource
import okio.Source

internal class FixedLengthSource(
  delegate: Source,
  private val expectedSize: Long,
  private val truncate: Boolean
) : ForwardingSource(delegate) {

  private var bytesRead = 0L

  override fun read(sink: Buffer, byteCount: Long): Long {
    var byteCount = byteCount
    if (bytesRead > expectedSize) {
      byteCount = 0
    } else {
      if (truncate) {
        val maxBytesToRead = expectedSize - bytesRead
        if (maxBytesToRead == 0L) return -1
        // Example: with expectedSize 100, bytesRead 90 and a request for 8192, at most 10 bytes
        // are read.
        byteCount = minOf(byteCount, maxBytesToRead)
      }
    }

    val read = super.read(sink, byteCount)
    if (read != -1L) {
      bytesRead += read
    }

    // Throw if we finished early or read past the expected size.
    if (bytesRead < expectedSize && read == -1L || bytesRead > expectedSize) {
      // Drop the excess bytes from the sink before throwing.
      if (read > 0L && bytesRead > expectedSize) {
        val excessBytesRead = bytesRead - expectedSize
        val truncationCount = sink.size - excessBytesRead
        truncateSink(sink, truncationCount)
      }
      throw IOException("expected $expectedSize bytes but got $bytesRead")
    }
    return read
  }

  /**
   * Keeps only the first newSize bytes of sink. Everything moves to a temporary buffer, newSize
   * bytes are written back, and the rest is cleared.
   */
  private fun truncateSink(sink: Buffer, newSize: Long) {
    val tmpBuffer = Buffer()
    tmpBuffer.writeAll(sink)
    sink.write(tmpBuffer, newSize)
    tmpBuffer.clear()
  }
}
