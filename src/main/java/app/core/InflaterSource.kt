package app.core

import java.io.EOFException
import java.io.IOException
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * A [Source] that inflates the compressed data read from another source with an [Inflater].
 */
internal class InflaterSource(source: BufferedSource, private val inflater: Inflater) : Source {
  private val source: BufferedSource

  /** Bytes of the source's head segment currently handed to the inflater. */
  private var bufferBytesHeldByInflater: Int = 0

  private var closed: Boolean = false

  init {
    this.source = source
  }

  constructor(source: Source, inflater: Inflater) : this(buffer(source), inflater)

  override fun read(sink: Buffer2, byteCount: Long): Long {
    while (true) {
      val result = inflateInto(sink, byteCount)
      if (result > 0L) return result
      if (inflater.finished() || inflater.needsDictionary()) return -1L
      if (source.exhausted()) throw EOFException("source exhausted prematurely")
    }
  }

  /** Returns the number of bytes appended to `sink`. */
  @Throws(IOException::class)
  fun inflateInto(sink: Buffer2, byteCount: Long): Long {
    require(byteCount >= 0) { "byteCount < 0: $byteCount" }
    check(!closed) { "closed" }

    if (byteCount == 0L) return 0L
    try {
      val tail = sink.writableSegment(1)
      val maxBytesToRead = minOf(byteCount, (8192 - tail.limit).toLong())
      refillInput()
      val bytesInflated = inflater.inflate(tail.data, tail.limit, maxBytesToRead.toInt())
      releaseInput()
      when {
        bytesInflated > 0 -> {
          tail.limit += bytesInflated
          sink.size = sink.size + bytesInflated.toLong()
          return bytesInflated.toLong()
        }
        tail.pos == tail.limit -> {
          // We allocated a tail segment, but didn't end up needing it. Recycle!
          sink.head = tail.pop()
          SegmentPool.recycle(tail)
          return 0L
        }
        else -> return 0L
      }
    } catch (e: DataFormatException) {
      throw IOException(e)
    }
  }

  /**
   * Sets the inflater's input to the next unread bytes of [source]. Returns true if the inflater
   * needs input but [source] is exhausted.
   */
  @Throws(IOException::class)
  fun refillInput(): Boolean {
    if (!inflater.needsInput()) return false

    if (source.exhausted()) return true

    source.buffer.let {
      val head = it.head!!
      bufferBytesHeldByInflater = (head.limit - head.pos)
      inflater.setInput(head.data, head.pos, bufferBytesHeldByInflater)
    }

    return false
  }

  /** When the inflater has processed compressed data, remove it from the buffer. */
  @Throws(IOException::class)
  fun releaseInput() {
    if (bufferBytesHeldByInflater == 0) return
    val toRelease = bufferBytesHeldByInflater - inflater.remaining
    bufferBytesHeldByInflater -= toRelease
    source.skip(toRelease.toLong())
  }

  override fun timeout(): Timeout = source.timeout()

  override fun close() {
    if (closed) return
    inflater.end()
    closed = true
    source.close()
  }
}
